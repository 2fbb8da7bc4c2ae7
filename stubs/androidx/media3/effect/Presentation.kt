// Stand-in for media3-effect, which no registry here serves: only what video/Encoder.kt calls.
package androidx.media3.effect

/** The output frame: the picture is scaled to fit inside width × height. */
class Presentation private constructor(val width: Int, val height: Int, val layout: Int) {
    companion object {
        const val LAYOUT_SCALE_TO_FIT = 0

        fun createForWidthAndHeight(width: Int, height: Int, layout: Int) =
            Presentation(width, height, layout)
    }
}
