/*
 * Maps a list index to its item's key through the supplied function.
 */
package ru.brirodor.app.ui

class QueueItemsKey(
  private val key: (Any?) -> Any,
  private val items: List<*>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
