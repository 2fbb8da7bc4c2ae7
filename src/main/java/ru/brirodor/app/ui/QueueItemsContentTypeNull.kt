package ru.brirodor.app.ui

// Gives no value (null) for any queue item.
object QueueItemsContentTypeNull : (Any?) -> Any? {
  /**
   * Ignores its argument, so every item maps to the same null.
   */
  override fun invoke(item: Any?): Any? = null
}
