/*
 * Adapts a lazy list's per-index item call to JobCard, forwarding the four job callbacks
 * unchanged.
 */
package ru.brirodor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.brirodor.app.Queue
import ru.brirodor.app.video.Budget

// Renders the queue entry at the given index as a job card.
class QueueItemsContent(
  private val items: List<*>,
  private val onChoice: (Queue.Job, String, Budget.Level?) -> Unit,
  private val onShare: (Queue.Job) -> Unit,
  private val onSave: (Queue.Job) -> Unit,
  private val onRemove: (Queue.Job) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // items is an untyped list, so the entry at index must be a Queue.Job or this cast throws
    // ClassCastException; the index must also be within bounds.
    val job = items[index] as Queue.Job
    JobCard(
      job = job,
      onChoice = onChoice,
      onShare = onShare,
      onSave = onSave,
      onRemove = onRemove,
    )
  }
}
