/*
 * Turns a content or file Uri into a display name and a Budget.Source. The name and byte size come
 * from the resolver's openable columns, with the descriptor's stat size as a fallback. Duration,
 * dimensions, rotation, frame rate and audio come from MediaMetadataRetriever. Each step is
 * wrapped so that a failure leaves zeros and lets the next step run.
 */
package ru.brirodor.app.video

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Читает имя, размер и параметры ролика. Исключений не бросает: всё, что
 * прочитать не удалось, даёт непригодный ([Budget.Source.usable] = false) источник.
 */
object Probe {
    data class Info(val name: String, val source: Budget.Source)

    fun read(ctx: Context, uri: Uri): Info {
        var name: String? = null
        var size = 0L
        runCatching {
            ctx.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
            )?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0)
                    // A null size column leaves size at 0, which triggers the descriptor fallback
                    // below.
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        // file: и провайдеры без колонок — имя из пути, размер по дескриптору.
        if (size <= 0) size = runCatching {
            ctx.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize }
        }.getOrNull() ?: 0L

        val mmr = MediaMetadataRetriever()
        /**
         * If setDataSource or a read throws, the result keeps only the byte size, with zero
         * duration and dimensions.
         */
        val source = runCatching {
            mmr.setDataSource(ctx, uri)
            // Missing or non-numeric metadata reads as 0.
            fun number(key: Int) = mmr.extractMetadata(key)?.toLongOrNull() ?: 0L
            val durationMs = number(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val frames = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
            // For example, 90 frames over 3000 ms give 90 * 1000 / 3000 = 30.0 fps. Without a
            // frame count or a duration, DEFAULT_FPS is used.
            Budget.Source(
                durationMs = durationMs,
                width = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                height = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                rotation = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt(),
                // Частоты кадров у платформы нет — считаем по числу кадров.
                fps = if (frames > 0 && durationMs > 0) frames * 1000.0 / durationMs else Budget.DEFAULT_FPS,
                hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes",
                sizeBytes = size,
            )
        }.getOrElse { Budget.Source(durationMs = 0, width = 0, height = 0, sizeBytes = size) }
        /**
         * The retriever is released on both paths, and any failure while releasing is ignored.
         */
        runCatching { mmr.release() }

        /**
         * The name falls back to the Uri's last path segment, then to "video".
         */
        return Info(name ?: uri.lastPathSegment ?: "video", source)
    }
}
