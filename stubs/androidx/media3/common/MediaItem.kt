// Stand-in for media3-common, which no registry here serves: only what video/Encoder.kt calls.
package androidx.media3.common

import android.net.Uri

/** A video to transform, known by its URI. */
class MediaItem private constructor(val uri: Uri) {
    companion object {
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}

object MimeTypes {
    const val VIDEO_H264 = "video/avc"
    const val AUDIO_AAC = "audio/mp4a-latm"
}
