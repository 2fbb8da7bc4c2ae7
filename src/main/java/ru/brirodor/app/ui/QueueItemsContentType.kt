/*
 * Maps a list index to its item's content type through the supplied function.
 */
package ru.brirodor.app.ui

class QueueItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
