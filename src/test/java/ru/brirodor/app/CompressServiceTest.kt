/*
 * Drives CompressService end to end under Robolectric with real ffmpeg clips. Jobs are added to
 * Queue and the service is started. Host.runServices then runs each requested start until the
 * service stops itself. The tests check the stage each job reaches and the notifications posted
 * for probing failures, kept copies and cancelling from the progress notification.
 */
package ru.brirodor.app

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.brirodor.app.video.Budget

@RunWith(RobolectricTestRunner::class)
class CompressServiceTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun clean() = Host.clearQueue()

    /**
     * Makes a real clip and registers its ffprobe metadata under its file Uri, so the shadowed
     * retriever has values for Probe to read.
     */
    private fun registered(name: String) = Host.makeVideo(tmp.newFile(name)).let { file ->
        Uri.fromFile(file).also { Host.register(it, file) }
    }

    /**
     * Jobs must be queued before the start, and runServices returns only once no further service
     * start is pending.
     */
    private fun runQueue(vararg uris: Uri) {
        Queue.add(uris.toList())
        CompressService.start(Host.app)
        Host.runServices()
    }

    private fun doneNotification(): Notification? =
        shadowOf(Host.app.getSystemService(NotificationManager::class.java)).getNotification(Notifications.ID_DONE)

    @Test fun probingReadsTheVideoAndOffersLevelsOrFails() {
        val uri = registered("clip.mp4")
        // The second Uri has no registered metadata and no file, so its probe fails.
        runQueue(uri, Uri.fromFile(File(tmp.root, "unregistered.mp4")))

        val (job, unreadable) = Queue.jobs.value
        val file = File(uri.path!!)
        assertEquals(Queue.Stage.ASK, job.stage)
        assertEquals("clip.mp4", job.name)
        assertEquals(file.length(), job.sourceBytes)
        assertEquals(3000, job.durationMs)
        assertEquals(1280 to 720, job.width to job.height)
        assertEquals(30.0, job.fps, 0.01)
        assertTrue(job.hasAudio)
        // The expected options are recomputed from the numbers Probe should read, so this checks
        // the wiring rather than Budget's arithmetic.
        val source = Budget.Source(3000, 1280, 720, fps = 30.0, sizeBytes = file.length())
        assertEquals(Budget.options(source), job.options)
        assertTrue(job.options.isNotEmpty())

        assertEquals(Queue.Stage.FAILED, unreadable.stage)
        assertEquals("не удалось прочитать видео", unreadable.error)
    }

    @Test fun keptCopiesAndTheDoneNotificationSumsUp() {
        // With KEEP as the default choice, the job goes to DONE without stopping to ask, and it is
        // copied byte for byte.
        Queue.setDefaultChoice(Queue.KEEP)
        val first = registered("first.mp4")
        runQueue(first)
        val kept = Queue.jobs.value.single()
        assertEquals(Queue.Stage.DONE, kept.stage)
        assertArrayEquals(File(first.path!!).readBytes(), File(kept.outPath!!).readBytes())
        assertEquals(File(first.path!!).length(), kept.outBytes)
        val one = doneNotification()!!
        assertEquals(Notifications.CHANNEL_DONE, one.channelId)
        assertEquals(Budget.gainLine(kept.sourceBytes, kept.outBytes), one.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(one.contentIntent).savedIntent.component?.className)

        // The metadata is there, the file is not: probing passes, copying fails.
        val gone = Uri.fromFile(File(tmp.root, "gone.mp4")).also { Host.register(it, File(first.path!!)) }
        // The summary now counts both DONE jobs, including the one from the earlier run, and
        // reports the one failure.
        runQueue(registered("second.mp4"), gone)
        val failed = Queue.jobs.value.last()
        assertEquals(Queue.Stage.FAILED, failed.stage)
        assertEquals("не удалось прочитать исходник", failed.error)
        // The total sums every DONE job still in Queue, including the first run's.
        val total = Queue.jobs.value.filter { it.stage == Queue.Stage.DONE }.sumOf { it.outBytes }
        val several = doneNotification()!!
        assertEquals("Готово: 2", several.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Общий объём: ${Budget.humanSize(total)}, не вышло: 1",
            several.extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test fun cancelOnTheProgressNotificationStopsEverything() {
        runQueue(registered("a.mp4"), registered("b.mp4"))
        // Both jobs are moved straight to WAITING with the light choice, so the service encodes
        // without asking.
        Queue.jobs.value.forEach { job -> Queue.update(job.id) { it.copy(choice = "light", stage = Queue.Stage.WAITING) } }

        // The service is built by hand so the test can act while the first job is still WORKING.
        val service = Robolectric.buildService(CompressService::class.java).create().startCommand(0, 1)
        val progress = shadowOf(service.get()).lastForegroundNotification
        assertEquals(Notifications.CHANNEL_PROGRESS, progress.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(progress.contentIntent).savedIntent.component?.className)
        assertEquals(Queue.Stage.WORKING, Queue.jobs.value.first().stage)

        // Sending the action only requests a service start. Idling the main looper delivers it,
        // and the test then feeds that intent to the same running service.
        progress.actions.single { it.title == "Отмена" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val cancel = shadowOf(Host.app).nextStartedService
        assertEquals(CompressService.ACTION_CANCEL, cancel.action)
        service.withIntent(cancel).startCommand(0, 2)

        // Cancel fails the working job and the waiting job alike with the same error.
        assertTrue(Queue.jobs.value.all { it.stage == Queue.Stage.FAILED && it.error == "отменено" })
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The cancelled loop ends after this and posts no failure summary.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(doneNotification())
    }
}
