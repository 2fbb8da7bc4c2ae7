/*
 * Checks Queue's bookkeeping on plain content Uris without running any service. It covers how add
 * treats duplicates and ids, and how stages decide the next pending job, the ready jobs and what
 * clearFinished removes.
 */
package ru.brirodor.app

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueueTest {
    private val a = Uri.parse("content://videos/a")
    private val b = Uri.parse("content://videos/b")
    private val c = Uri.parse("content://videos/c")

    @Before fun clean() = Host.clearQueue()

    @Test fun addSkipsWhatIsQueuedAndIdsAreNotReused() {
        assertEquals(1, Queue.add(listOf(a)))
        // a is already queued and b is repeated, so only one job is added.
        assertEquals(1, Queue.add(listOf(a, b, b)))
        val (first, second) = Queue.jobs.value
        Queue.remove(second.id)
        Queue.add(listOf(b))
        assertEquals(listOf(a, b), Queue.jobs.value.map { it.uri })
        // Ids keep rising after a removal, so the re-added b gets a fresh id.
        assertTrue(Queue.jobs.value.last().id > second.id && second.id > first.id)
    }

    @Test fun stagesDecideWhatIsPendingReadyAndCleared() {
        Queue.add(listOf(a, b, c))
        val (done, asking, waiting) = Queue.jobs.value
        Queue.update(done.id) { it.copy(stage = Queue.Stage.DONE, outPath = "/out/a.mp4") }
        Queue.update(asking.id) { it.copy(stage = Queue.Stage.ASK) }
        Queue.update(waiting.id) { it.copy(stage = Queue.Stage.WAITING) }
        // Only the WAITING job is pending, while the ASK job still waits for a choice.
        assertEquals(waiting.id, Queue.nextPending()?.id)
        assertEquals(listOf(done.id), Queue.ready().map { it.id })
        Queue.clearFinished()
        // clearFinished removes only the DONE job here.
        assertEquals(listOf(asking.id, waiting.id), Queue.jobs.value.map { it.id })
    }
}
