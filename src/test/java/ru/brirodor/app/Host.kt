/*
 * Tests call makeVideo to get a real clip and register to expose its parameters to the platform's
 * retriever. They then use runServices or await, and both poll the main looper through idleUntil
 * under a three-minute limit. clearQueue resets the shared Queue between tests.
 */
package ru.brirodor.app

import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The device's part under Robolectric, for the tests and the start example: real videos made by
 * ffmpeg, their parameters as the platform's parser would read them, and started services run.
 */
object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Stderr goes straight to the test output, while stdout is read fully before waitFor so the
     * pipe is drained. A non-zero exit fails with the program name.
     */
    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command[0]} failed" }
        return out
    }

    /** A 3-second 720p clip with sound, noisy enough to be worth compressing. */
    fun makeVideo(file: File): File {
        // The time-varying noise gives the 6 Mbit/s clip detail in every frame, and -t 3 gives the
        // 3000 ms duration the tests expect.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc2=size=1280x720:rate=30",
            "-f", "lavfi", "-i", "sine", "-t", "3", "-vf", "noise=alls=20:allf=t",
            "-c:v", "libx264", "-preset", "ultrafast", "-b:v", "6M", "-c:a", "aac", "-shortest", file.path)
        return file
    }

    /** What ffprobe reads of [file], keyed as its streams and format name it. */
    fun probe(file: File): JSONObject = JSONObject(run("ffprobe", "-v", "error", "-of", "json", "-show_entries",
        "stream=codec_type,width,height,nb_frames:stream_side_data=rotation:format=duration", file.path))

    /** Registers what ffprobe reads of [file] as the platform's metadata for [uri]. */
    fun register(uri: Uri, file: File) {
        val info = probe(file)
        // The JSONArray is mapped by index into a list so it can be searched.
        val streams = info.getJSONArray("streams").let { all -> (0 until all.length()).map(all::getJSONObject) }
        val video = streams.first { it.getString("codec_type") == "video" }
        // Rotation is read from the first side-data entry, or 0 when there is none.
        val rotation = video.optJSONArray("side_data_list")?.optJSONObject(0)?.optInt("rotation") ?: 0
        // Duration seconds become whole milliseconds, so 3.0 gives "3000". Rotation is wrapped
        // into 0..359, so -90 becomes 270. A missing nb_frames reads as "0", which makes Probe use
        // the default fps.
        val values = mapOf(
            MediaMetadataRetriever.METADATA_KEY_DURATION to
                (info.getJSONObject("format").getDouble("duration") * 1000).roundToLong().toString(),
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to video.getInt("width").toString(),
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to video.getInt("height").toString(),
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to ((rotation % 360 + 360) % 360).toString(),
            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT to video.optString("nb_frames", "0"),
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to
                if (streams.any { it.getString("codec_type") == "audio" }) "yes" else "no",
        )
        // Metadata is keyed by the DataSource built from app and uri, the same pair Probe passes
        // to setDataSource.
        val source = DataSource.toDataSource(app, uri)
        values.forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
    }

    /** Runs the main looper, with its clock, until [done]. */
    fun idleUntil(done: () -> Boolean) {
        // The deadline is in real time, while each round advances the looper clock by 100 ms.
        val end = System.nanoTime() + Duration.ofMinutes(3).toNanos()
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep lets background threads progress between looper rounds.
            Thread.sleep(10)
        }
    }

    fun <T> await(block: suspend () -> T): T {
        // The coroutine runs only as the main looper is idled. runBlocking then just returns the
        // finished result or rethrows its exception.
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        idleUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    /** Runs each service start that the app asked for until the service stops itself. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // Each start gets a fresh service built from its intent, destroyed once it stops
            // itself. The loop repeats for starts requested meanwhile.
            val service = Robolectric.buildService(CompressService::class.java, intent).create().startCommand(0, 1)
            idleUntil { shadowOf(service.get()).isStoppedBySelf }
            service.destroy()
        }
    }

    /** Queue is a process-wide object: each test starts with it empty. */
    fun clearQueue() {
        // Each id is removed from a snapshot of the list. The default choice goes back to null so
        // that no test inherits KEEP or a level.
        Queue.jobs.value.forEach { Queue.remove(it.id) }
        Queue.setDefaultChoice(null)
    }
}
