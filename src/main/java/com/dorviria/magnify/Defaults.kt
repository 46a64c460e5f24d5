package com.dorviria.magnify

/**
 * Store defaults for System/App.
 */
object Defaults {
  /**
   * MainActivity also uses 0 as its camera permission request code.
   */
  private val DEFAULT_INDEX = 0

  val defaultIndex: Int
    get() = DEFAULT_INDEX

  /**
   * Only this object can change it; everyone else can only read it.
   */
  var currentIndex = 1
    private set
}
