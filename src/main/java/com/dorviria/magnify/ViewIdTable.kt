package com.dorviria.magnify

/** The ids of fragment_main's views, as the fragments look them up. */
object ViewIdTable {
  val preview_textureview = R.id.preview_textureview
  val paused_imageview = R.id.paused_imageview
  val myMoPubView = R.id.myMoPubView
  val save_button = R.id.save_button
  val popup_button = R.id.popup_button
  val pause_button = R.id.pause_button
  val torch_button = R.id.torch_button
  val negative_button = R.id.negative_button
}
