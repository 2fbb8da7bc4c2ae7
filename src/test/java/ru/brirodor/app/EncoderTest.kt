/*
 * Runs Encoder on a real ffmpeg clip and on a text file. It checks the planned size against what
 * ffprobe reads back from the output, the reported byte count, the progress values and the failure
 * path.
 */
package ru.brirodor.app

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brirodor.app.video.Budget
import ru.brirodor.app.video.Encoder

@RunWith(RobolectricTestRunner::class)
class EncoderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun compressesToThePlanOrFailsOnWhatIsNoVideo() {
        val input = Host.makeVideo(tmp.newFile("in.mp4"))
        val source = Budget.Source(3000, 1280, 720, fps = 30.0, sizeBytes = input.length())
        val out = File(tmp.root, "out.mp4")
        val progress = mutableListOf<Int>()

        // The cast fails the test if the result is not Ok.
        val ok = Host.await {
            Encoder.run(Host.app, Uri.fromFile(input), source, Budget.levelByKey("light"), out) { progress += it }
        } as Encoder.Result.Ok
        // Light on a 1280×720 source plans 854×480.
        assertEquals(854 to 480, ok.plan.width to ok.plan.height)
        val video = Host.probe(out).getJSONArray("streams").getJSONObject(0)
        assertEquals(854 to 480, video.getInt("width") to video.getInt("height"))
        assertEquals(out.length(), ok.bytes)
        assertTrue(ok.bytes < input.length())
        assertTrue(progress.isNotEmpty() && progress.all { it in 0..100 })

        val text = tmp.newFile("notes.mp4").apply { writeText("not a video") }
        val failed = Host.await {
            Encoder.run(Host.app, Uri.fromFile(text), source, Budget.levelByKey("light"), File(tmp.root, "bad.mp4")) {}
        } as Encoder.Result.Failed
        // Passing the message as the assertion text shows what the encoder reported if the check
        // fails.
        assertTrue(failed.message, "Invalid data" in failed.message)
        // A failed run leaves no output file behind.
        assertTrue(!File(tmp.root, "bad.mp4").exists())
    }
}
