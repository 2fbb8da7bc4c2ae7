// Stand-in for media3-transformer, which no registry here serves: only what video/Encoder.kt
// calls. The transcoding itself is handed to Debian's ffmpeg.
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import java.io.File
import java.io.FileNotFoundException
import kotlin.concurrent.thread

class VideoEncoderSettings private constructor(val bitrate: Int) {
    class Builder {
        private var bitrate = 0
        fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
        fun build() = VideoEncoderSettings(bitrate)
    }
}

class AudioEncoderSettings private constructor(val bitrate: Int) {
    class Builder {
        private var bitrate = 0
        fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
        fun build() = AudioEncoderSettings(bitrate)
    }
}

/** Requested bitrates; without one ffmpeg's encoder picks its own. */
class DefaultEncoderFactory private constructor(
    val video: VideoEncoderSettings?,
    val audio: AudioEncoderSettings?,
    val fallback: Boolean,
) {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var video: VideoEncoderSettings? = null
        private var audio: AudioEncoderSettings? = null
        /**
         * This is stored but never read by export, so nothing falls back. Media3 uses it to retry
         * with settings the device encoder supports.
         */
        private var fallback = false
        fun setRequestedVideoEncoderSettings(settings: VideoEncoderSettings) = apply { video = settings }
        fun setRequestedAudioEncoderSettings(settings: AudioEncoderSettings) = apply { audio = settings }
        fun setEnableFallback(enable: Boolean) = apply { fallback = enable }
        fun build() = DefaultEncoderFactory(video, audio, fallback)
    }
}

class Effects(val audioProcessors: List<Any>, val videoEffects: List<Presentation>)

class EditedMediaItem private constructor(
    val mediaItem: MediaItem,
    val effects: Effects,
    val removeAudio: Boolean,
) {
    class Builder(private val mediaItem: MediaItem) {
        private var effects = Effects(emptyList(), emptyList())
        private var removeAudio = false
        fun setEffects(effects: Effects) = apply { this.effects = effects }
        fun setRemoveAudio(removeAudio: Boolean) = apply { this.removeAudio = removeAudio }
        fun build() = EditedMediaItem(mediaItem, effects, removeAudio)
    }
}

class EditedMediaItemSequence private constructor(val item: EditedMediaItem) {
    class Builder(private val item: EditedMediaItem) {
        fun build() = EditedMediaItemSequence(item)
    }
}

class Composition private constructor(val sequence: EditedMediaItemSequence, val hdrMode: Int) {
    class Builder(private val sequence: EditedMediaItemSequence) {
        private var hdrMode = 0
        /**
         * The mode is kept, but export never reads it, so no HDR tone mapping happens here, unlike
         * media3.
         */
        fun setHdrMode(hdrMode: Int) = apply { this.hdrMode = hdrMode }
        fun build() = Composition(sequence, hdrMode)
    }

    companion object {
        const val HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_MEDIACODEC = 1
        const val HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL = 2
    }
}

/** videoEncoderName is null when the video was not encoded again. */
class ExportResult(val videoEncoderName: String?)

class ExportException(message: String) : Exception(message)

class ProgressHolder {
    var progress = 0
}

/**
 * Runs one ffmpeg process per [start] on a thread of its own; the listeners hear of its end on
 * the main looper.
 */
class Transformer private constructor(
    private val context: Context,
    private val videoMimeType: String,
    private val audioMimeType: String,
    private val encoders: DefaultEncoderFactory,
    private val listeners: List<Listener>,
) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult)
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException)
    }

    class Builder(private val context: Context) {
        private var videoMimeType = MimeTypes.VIDEO_H264
        private var audioMimeType = MimeTypes.AUDIO_AAC
        private var encoders = DefaultEncoderFactory.Builder(context).build()
        private val listeners = mutableListOf<Listener>()
        fun setVideoMimeType(mimeType: String) = apply { videoMimeType = mimeType }
        fun setAudioMimeType(mimeType: String) = apply { audioMimeType = mimeType }
        fun setEncoderFactory(factory: DefaultEncoderFactory) = apply { encoders = factory }
        fun addListener(listener: Listener) = apply { listeners += listener }
        fun build() = Transformer(context, videoMimeType, audioMimeType, encoders, listeners.toList())
    }

    @Volatile private var process: Process? = null
    @Volatile private var cancelled = false
    /** Percent of the input written so far; -1 until ffmpeg reports a position. */
    @Volatile private var progress = -1

    /**
     * There is no check for an export already running. A second call starts another thread and
     * replaces process, whereas media3 throws IllegalStateException.
     */
    fun start(composition: Composition, path: String) {
        thread(name = "ffmpeg") {
            val error = runCatching { export(composition.sequence.item, path) }
                .getOrElse { it.message ?: it.toString() }
            process = null
            if (cancelled) return@thread
            Handler(Looper.getMainLooper()).post {
                for (listener in listeners) {
                    // videoEncoderName carries the ffmpeg encoder name, such as libx264, not the
                    // device codec name that media3 reports.
                    if (error == null) listener.onCompleted(composition, ExportResult(ENCODERS.getValue(videoMimeType)))
                    else listener.onError(composition, ExportResult(null), ExportException(error))
                }
            }
        }
    }

    fun cancel() {
        cancelled = true
        process?.destroy()
    }

    fun getProgress(holder: ProgressHolder): Int {
        val percent = progress
        if (process == null || percent < 0) return PROGRESS_STATE_UNAVAILABLE
        holder.progress = percent
        return PROGRESS_STATE_AVAILABLE
    }

    /** Runs ffmpeg to its end: null when it wrote [path], else its last error line. */
    private fun export(item: EditedMediaItem, path: String): String? {
        val uri = item.mediaItem.uri
        val fromResolver = uri.scheme != "file"
        val input = if (fromResolver) File.createTempFile("transform", null, context.cacheDir) else File(uri.path!!)
        try {
            if (fromResolver) {
                val stream = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException("$uri")
                stream.use { from -> input.outputStream().use { from.copyTo(it) } }
            }
            val command = mutableListOf("ffmpeg", "-y", "-hide_banner", "-nostdin", "-nostats", "-stats_period", "0.2", "-progress", "pipe:1", "-i", input.path)
            // Only the last video effect is used, and audio processors are ignored, whereas media3
            // applies every effect in order.
            item.effects.videoEffects.lastOrNull()?.let {
                // Fits the picture inside width × height, then fills the frame out to exactly that.
                val size = "${it.width}:${it.height}"
                command += listOf("-vf", "scale=$size:force_original_aspect_ratio=decrease,pad=$size:-1:-1,setsar=1")
            }
            command += listOf("-c:v", ENCODERS.getValue(videoMimeType), "-pix_fmt", "yuv420p")
            encoders.video?.let { command += listOf("-b:v", "${it.bitrate}") }
            if (item.removeAudio) {
                command += "-an"
            } else {
                command += listOf("-c:a", ENCODERS.getValue(audioMimeType))
                encoders.audio?.let { command += listOf("-b:a", "${it.bitrate}") }
            }
            command += listOf("-f", "mp4", path)

            val running = ProcessBuilder(command).redirectErrorStream(true).start()
            process = running
            if (cancelled) running.destroy()
            var durationUs = 0L
            var lastLine = ""
            running.inputStream.bufferedReader().forEachLine { line ->
                DURATION.find(line)?.destructured?.let { (h, m, s) ->
                    durationUs = ((h.toLong() * 3600 + m.toLong() * 60) * 1_000_000 + s.toDouble() * 1_000_000).toLong()
                }
                val time = line.removePrefix("out_time_us=")
                when {
                    time != line -> time.toLongOrNull()?.takeIf { durationUs > 0 }?.let {
                        progress = (it * 100 / durationUs).toInt().coerceIn(0, 100)
                    }
                    '=' !in line && line.isNotBlank() -> lastLine = line.trim()
                }
            }
            val code = running.waitFor()
            return if (code == 0) null else lastLine.ifBlank { "ffmpeg exited with $code" }
        } finally {
            if (fromResolver) input.delete()
        }
    }

    companion object {
        const val PROGRESS_STATE_AVAILABLE = 2
        /**
         * Media3 gives 0 to PROGRESS_STATE_NOT_STARTED and 3 to PROGRESS_STATE_UNAVAILABLE. This
         * stub returns 0 whenever no percentage is known.
         */
        private const val PROGRESS_STATE_UNAVAILABLE = 0
        private val ENCODERS = mapOf(MimeTypes.VIDEO_H264 to "libx264", MimeTypes.AUDIO_AAC to "aac")
        private val DURATION = Regex("""Duration: (\d+):(\d+):(\d+(?:\.\d+)?)""")
    }
}
