package ru.brirodor.app.ui

// Gives no value (null) for any queue item.
object QueueItemsKeyNull : (Any?) -> Any? {
  /**
   * Ignores its argument, so every item maps to the same null.
   */
  override fun invoke(p1: Any?): Any? = null
}
