/*
 * Gives each finished job a target file in the app's private out directory and publishes finished
 * files to the shared Movies/Compressor collection through MediaStore. file only builds the path.
 * copy writes a kept original, and saveToMovies publishes a result. Both report success as a
 * Boolean instead of throwing, and both remove any partial output on failure.
 */
package ru.brirodor.app.io

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Куда пишутся итоги и как они попадают в общую папку «Фильмы». */
object Output {

    /**
     * Файл итога в папке out/ личного хранилища — её отдаёт FileProvider
     * (res/xml/file_paths.xml). Сжатый ролик — .mp4, копия — под своим именем.
     */
    fun file(ctx: Context, name: String, compressed: Boolean): File {
        // A blank name falls back to "video". For compressed output the text after the last dot is
        // replaced, so "clip.mov" becomes "clip.mp4" and "video" becomes "video.mp4".
        val base = name.ifBlank { "video" }
        // mkdirs runs on every call and its result is ignored, so the directory exists before any
        // caller opens the file.
        val dir = File(ctx.filesDir, "out").apply { mkdirs() }
        return File(dir, if (compressed) base.substringBeforeLast('.') + ".mp4" else base)
    }

    /** Копирует исходник как есть; при сбое — false и никакого обрывка. */
    fun copy(ctx: Context, uri: Uri, out: File): Boolean = runCatching {
        val input = ctx.contentResolver.openInputStream(uri) ?: error("нет потока")
        input.use { from -> out.outputStream().use { from.copyTo(it) } }
    }.isSuccess.also { if (!it) out.delete() }

    /** Кладёт итог в Movies/Compressor через MediaStore; пока пишется — IS_PENDING. */
    fun saveToMovies(ctx: Context, file: File): Boolean {
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Compressor")
            // The entry stays pending until the final update sets IS_PENDING back to 0 after the
            // bytes are written.
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val item = runCatching {
            resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
        }.getOrNull() ?: return false
        // A failure in opening, copying or updating deletes the half-made entry. A failing delete
        // is swallowed, so the result is still false.
        return runCatching {
            val sink = resolver.openOutputStream(item) ?: error("нет потока")
            sink.use { to -> file.inputStream().use { it.copyTo(to) } }
            resolver.update(item, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
        }.onFailure { runCatching { resolver.delete(item, null, null) } }.isSuccess
    }
}
