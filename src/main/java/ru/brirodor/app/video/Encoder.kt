/*
 * Runs a media3 Transformer export of a source video to a file, re-encoding it to H.264/AAC under
 * a bitrate plan from Budget. run moves work onto the main thread, and loop asks Budget for a plan
 * on each pass, exports once, and checks the size of the output file. When a run fails, loop
 * repeats it once with a different HDR tone-mapping mode. When the file exceeds the size target by
 * more than the tolerance, loop lowers the bitrate and exports again. exportOnce wraps one
 * Transformer run in a cancellable coroutine and reports progress by polling.
 */
package ru.brirodor.app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Прогон Transformer'а и цикл донастройки под бюджет: при заметном перелёте
 * размера битрейт урезается и кодирование повторяется.
 */
object Encoder {
    /** Итог одного прогона Transformer'а. */
    private sealed interface Attempt {
        /**
         * transMuxed is true when the ExportResult names no video encoder, meaning the video was
         * passed through without re-encoding.
         */
        data class Done(val transMuxed: Boolean) : Attempt
        data class Error(val message: String) : Attempt
    }

    /**
     * Ok carries the final size in bytes and the plan that produced it. Failed carries a message
     * for the user.
     */
    sealed interface Result {
        data class Ok(
            val bytes: Long,
            val plan: Budget.Plan,
            /** всё ещё заметно выше бюджета после всех повторов */
            val overshoot: Boolean,
        ) : Result
        data class Failed(val message: String) : Result
    }

    /**
     * The size limit is target × 1.35, so a 10,000,000-byte target accepts files up to 13,500,000
     * bytes.
     */
    const val TOLERANCE = 1.35          // до +35% перелёта принимаем

    const val MAX_SIZE_RETRIES = 2      // сколько раз ужимать дальше
    /**
     * This is 10 × 1024 = 10240 bytes. A smaller file counts as a run that wrote nothing usable.
     */
    const val MIN_OUTPUT_BYTES = 10L * 1024

    /**
     * Transformer is driven from the looper of the thread that builds it, and its listener and the
     * progress handler are main-looper code, so the whole loop runs on Dispatchers.Main.
     */
    suspend fun run(
        ctx: Context, source: Uri, src: Budget.Source, level: Budget.Level,
        out: File, onProgress: (Int) -> Unit,
    ): Result = withContext(Dispatchers.Main) {
        loop(ctx, source, src, level, out, onProgress)
    }

    private suspend fun loop(
        ctx: Context, source: Uri, src: Budget.Source, level: Budget.Level,
        out: File, onProgress: (Int) -> Unit,
    ): Result {
        out.parentFile?.mkdirs()
        // The target comes from the uncorrected plan, so retries are measured against the original
        // budget rather than a shrinking one.
        val target = Budget.estimateBytes(Budget.plan(src, level), src.durationSec)

        var compat = false                // после ошибки — повтор в режиме совместимости HDR
        var actualKbps: Int? = null
        var remuxes = 0                   // сколько прогонов обошлись без видеоэнкодера
        var sizeRetries = 0

        while (true) {
            val plan = Budget.plan(src, level, actualKbps, remuxes)
            // This clears the previous attempt's file so that out.length() reflects only the
            // current run.
            out.delete()
            val attempt = exportOnce(ctx, source, plan, out, compat, onProgress)
            if (attempt is Attempt.Error) {
                // первая ошибка — повтор в режиме совместимости, вторая — отказ
                if (compat) { out.delete(); return Result.Failed(attempt.message) }
                compat = true
            } else {
                val bytes = out.length()
                if (bytes < MIN_OUTPUT_BYTES) {
                    out.delete(); return Result.Failed("результат не записался")
                }
                val overshoot = target > 0 && bytes > target * TOLERANCE
                // After MAX_SIZE_RETRIES corrections, an oversized file is still returned, with
                // overshoot set to true.
                if (!overshoot || sizeRetries >= MAX_SIZE_RETRIES)
                    return Result.Ok(bytes, plan, overshoot)
                sizeRetries++
                actualKbps = Budget.retryKbps(plan.videoKbps, bytes, target)
                // The cast holds because Attempt has only Done and Error, and Error was handled
                // above.
                if ((attempt as Attempt.Done).transMuxed) remuxes++
            }
        }
    }

    /** Один прогон на корутине; resume — по итогу. При отмене корутины
     *  (Отмена) — прибиваем транскодер, битый файл удаляем. */
    private suspend fun exportOnce(
        ctx: Context, source: Uri, plan: Budget.Plan, out: File,
        compat: Boolean,
        onProgress: (Int) -> Unit,
    ): Attempt = suspendCancellableCoroutine { cont ->
        val encoder = DefaultEncoderFactory.Builder(ctx)
            .setRequestedVideoEncoderSettings(
                VideoEncoderSettings.Builder().setBitrate(plan.videoKbps * 1000).build()
            )
        // Audio encoder settings are requested only when audio is kept. The plan's kbps value is
        // multiplied by 1000 to get bits per second, so 128 becomes 128000.
        if (!plan.dropAudio) encoder.setRequestedAudioEncoderSettings(
            AudioEncoderSettings.Builder().setBitrate(plan.audioKbps * 1000).build()
        )
        val factory = encoder.setEnableFallback(true).build() // неподдерживаемые настройки — подобрать ближайшие

        val listener = object : Transformer.Listener {
            override fun onCompleted(c: Composition, r: ExportResult) {
                // The isActive check prevents a second resume, for example from a callback that
                // arrives after cancellation.
                if (cont.isActive) {
                    cont.resume(
                        Attempt.Done(transMuxed = r.videoEncoderName == null)
                    )
                }
            }
            override fun onError(c: Composition, r: ExportResult, e: ExportException) {
                if (cont.isActive) cont.resume(
                    Attempt.Error(e.message ?: "ошибка кодирования")
                )
            }
        }

        val transformer = Transformer.Builder(ctx)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(factory)
            .addListener(listener)
            .build()

        // The frame is scaled to fit plan.width by plan.height while keeping its aspect ratio.
        val item = EditedMediaItem.Builder(MediaItem.fromUri(source))
            .setEffects(Effects(emptyList(), listOf(
                Presentation.createForWidthAndHeight(plan.width, plan.height,
                    Presentation.LAYOUT_SCALE_TO_FIT))))
            .setRemoveAudio(plan.dropAudio)
            .build()
        val composition = Composition.Builder(
            EditedMediaItemSequence.Builder(item).build()
        )
            .setHdrMode(
                // в режиме совместимости — другой HDR-режим
                if (compat) Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL
                else Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_MEDIACODEC
            )
            .build()

        // This is registered before start, so a cancelled coroutine stops the export and removes
        // the partial file.
        cont.invokeOnCancellation {
            runCatching { transformer.cancel() }
            out.delete()
        }
        transformer.start(composition, out.absolutePath)

        // онлайн-прогресс: Transformer умеет отдавать его только опросом
        val handler = Handler(Looper.getMainLooper())
        val holder = ProgressHolder()
        val poll = object : Runnable {
            override fun run() {
                // Polling ends once the coroutine has resumed or been cancelled.
                if (!cont.isActive) return
                val s = runCatching { transformer.getProgress(holder) }.getOrNull()
                // A null result means getProgress threw, and polling stops. Any other state,
                // including one without a value, keeps the 500 ms polling cycle going.
                if (s != null) {
                    // holder.progress is a percentage from 0 to 100, delivered to onProgress on
                    // the main thread.
                    if (s == Transformer.PROGRESS_STATE_AVAILABLE) onProgress(holder.progress)
                    handler.postDelayed(this, 500)
                }
            }
        }
        handler.post(poll)
    }
}
