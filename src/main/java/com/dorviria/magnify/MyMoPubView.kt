/*
 * Subclasses MoPubView only to expose its two standard constructors for code and layout inflation.
 */
package com.dorviria.magnify

import android.content.Context
import android.util.AttributeSet

import com.mopub.mobileads.MoPubView

class MyMoPubView : MoPubView {
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
}
