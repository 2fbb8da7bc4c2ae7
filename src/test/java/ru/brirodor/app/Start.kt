package ru.brirodor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.brirodor.app.video.Budget

/**
 * The start example (README): `mvn -q test -Dtest=Start -Dvideos=/abs/a.mp4,/abs/b.mp4`, with
 * `-Dpreset=light` (or medium, high, keep) to compress without asking. Robolectric is the device:
 * this does only the host's part, and the app shows and does the rest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Blank pieces are dropped, so an unset property gives no URIs, and "/a.mp4,,/b.mp4" gives
        // two.
        val uris = System.getProperty("videos").orEmpty().split(',').filter { it.isNotBlank() }.map { path ->
            File(path).let { file -> Uri.fromFile(file).also { Host.register(it, file) } }
        }
        Queue.setDefaultChoice(System.getProperty("preset"))
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_SEND_MULTIPLE).setClass(Host.app, MainActivity::class.java).setType("video/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        )
        Host.runServices()
        compose.waitForIdle()

        for (job in Queue.jobs.value) {
            // Stages other than ASK and DONE print the job's error, or nothing when it is null.
            val result = when (job.stage) {
                Queue.Stage.ASK -> job.options.joinToString { "${it.level.title} ≈ ${Budget.humanSize(it.estimateBytes)}" }
                Queue.Stage.DONE -> "${Budget.gainLine(job.sourceBytes, job.outBytes)} · ${job.outWidth}×${job.outHeight} · ${job.outPath}"
                else -> job.error.orEmpty()
            }
            println("${job.stage} ${job.name}: $result")
        }

        // Drawing needs Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE, x86 only).
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap is sized from the laid-out decor view, so the capture covers the whole
            // window.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/start.png")
        }
        scenario.close()
    }
}
