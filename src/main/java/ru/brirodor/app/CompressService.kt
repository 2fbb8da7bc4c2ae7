/*
 * A foreground service drains a shared job queue one job at a time on the main thread. Each
 * pending job is either probed, which reads its metadata, picks compression options and may leave
 * it waiting for the user's choice, or processed, which re-encodes or copies it to an output file.
 * State changes go through Queue.update, and progress goes to the single progress notification. A
 * partial wake lock is held while the loop runs. When the loop empties the queue it releases the
 * lock, posts a summary and stops the service, while a cancel intent marks unfinished jobs failed
 * and stops at once.
 */
package ru.brirodor.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.brirodor.app.io.Output
import ru.brirodor.app.video.Budget
import ru.brirodor.app.video.Encoder
import ru.brirodor.app.video.Probe

/**
 * Сервис переднего плана, который по одному разбирает задания из [Queue]:
 * сначала читает параметры видео, затем сжимает его через [Encoder]
 * или копирует как есть.
 */
class CompressService : Service() {

    /**
     * Work starts on the main thread, and file reading and copying are moved to Dispatchers.IO
     * with withContext.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    /**
     * The one running queue loop; a new start only launches another when this is null or no longer
     * active.
     */
    private var worker: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        Notifications.ensureChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CANCEL -> {
                stopEverything()
                return START_NOT_STICKY
            }
        }
        // Called on every non-cancel start, before the worker check, so each
        // startForegroundService call is matched by a startForeground call.
        goForeground("Подготовка", "", percent = 0, indeterminate = true)

        if (worker?.isActive != true) {
            worker = scope.launch { runQueue() }
        }
        return START_NOT_STICKY
    }

    private suspend fun runQueue() {
        acquireWake()
        try {
            while (true) {
                // The loop ends when nextPending returns null. A PROBING job is probed, and any
                // other stage it returns goes to compress.
                val job = Queue.nextPending() ?: break
                if (job.stage == Queue.Stage.PROBING) probe(job) else compress(job)
            }
        } finally {
            // A cancelled loop leaves the lock and the stop to stopEverything or onDestroy: a newer
            // loop may hold the lock by now, and cancelled jobs get no summary.
            if (currentCoroutineContext().isActive) {
                releaseWake()
                finish()
            }
        }
    }

    /** Читает параметры файла и решает, ждать ли выбора пользователя. */
    private suspend fun probe(job: Queue.Job) {
        val name = job.name.ifBlank { "Видео" }
        showProgress(name, 0, indeterminate = true)

        // Probing reads the file, so it runs off the main thread.
        val info = withContext(Dispatchers.IO) { Probe.read(this@CompressService, job.uri) }
        val src = info.source

        // Name and size are still stored so the failed entry can be shown.
        if (!src.usable) {
            Queue.update(job.id) {
                it.copy(
                    name = info.name, sourceBytes = src.sizeBytes,
                    stage = Queue.Stage.FAILED, error = "не удалось прочитать видео",
                )
            }
            return
        }

        val opts = Budget.options(src)
        val def = Queue.defaultChoice.value
        // Example: if the default is KEEP it is taken as is; if the default is a level key that
        // none of opts has, chosen is null and the job goes to ASK; if opts is empty, the job is
        // kept regardless of the default.
        val chosen = when {
            opts.isEmpty() -> Queue.KEEP   // вариантов сжатия нет — оставляем как есть
            // Выбор по умолчанию берём, только если он подходит к этому файлу.
            def != null && (def == Queue.KEEP || opts.any { it.level.key == def }) -> def
            else -> null
        }
        Queue.update(job.id) {
            it.copy(
                name = info.name, sourceBytes = src.sizeBytes,
                durationMs = src.durationMs, width = src.displayWidth, height = src.displayHeight,
                fps = src.fps, hasAudio = src.hasAudio, options = opts,
                // null — файл ждёт выбора пользователя.
                choice = chosen,
                stage = if (chosen == null) Queue.Stage.ASK else Queue.Stage.WAITING,
            )
        }
    }

    private suspend fun compress(job: Queue.Job) {
        val out = Output.file(this, job.name, !job.kept)
        // Kept jobs are copied unchanged; all others are re-encoded at the chosen level.
        if (!job.kept) {
            Queue.update(job.id) { it.copy(stage = Queue.Stage.WORKING, percent = 0) }
            showProgress(job.name, 0, indeterminate = false)

            // The source is rebuilt from the fields that probe stored on the job, so compress
            // relies on probing having filled them in.
            val src = Budget.Source(
                durationMs = job.durationMs, width = job.width, height = job.height,
                fps = job.fps, hasAudio = job.hasAudio, sizeBytes = job.sourceBytes,
            )
            val level = Budget.levelByKey(job.choice)

            // Each progress value p updates both the queue entry and the notification.
            val result = Encoder.run(this, job.uri, src, level, out) { p ->
                Queue.update(job.id) { it.copy(percent = p) }
                showProgress(job.name, p, indeterminate = false)
            }

            Queue.update(job.id) {
                when (result) {
                    is Encoder.Result.Failed ->
                        it.copy(stage = Queue.Stage.FAILED, error = result.message)
                    is Encoder.Result.Ok ->
                        it.copy(
                            stage = Queue.Stage.DONE,
                            outBytes = result.bytes, outPath = out.absolutePath,
                            outWidth = result.plan.width, outHeight = result.plan.height,
                            overshoot = result.overshoot,
                            percent = 100,
                        )
                }
            }
        } else {
            showProgress(job.name, 0, indeterminate = true)
            val copied = withContext(Dispatchers.IO) { Output.copy(this@CompressService, job.uri, out) }
            Queue.update(job.id) {
                // The output size is read from the copied file itself.
                if (copied) it.copy(stage = Queue.Stage.DONE, outBytes = out.length(), outPath = out.absolutePath)
                else it.copy(stage = Queue.Stage.FAILED, error = "не удалось прочитать исходник")
            }
        }
    }

    // ─── экран и шторка ───────────────────────────────────────────────────

    private fun showProgress(name: String, percent: Int, indeterminate: Boolean) {
        val all = Queue.jobs.value
        val done = all.count { it.finished }
        // Example: with 3 jobs of which 1 is finished and p = 40, the text is "2 из 3 · 40 %"; a
        // single job shows just "40 %".
        val prefix = if (all.size > 1) "${done + 1} из ${all.size} · " else ""
        goForeground(name.ifBlank { "Видео" }, "$prefix$percent %", percent, indeterminate)
    }

    private fun goForeground(title: String, text: String, percent: Int, indeterminate: Boolean) {
        val note = Notifications.progress(this, title, text, percent, indeterminate)
        // From API 35 the media-processing type is used; older versions use the data-sync type.
        val type = if (Build.VERSION.SDK_INT >= 35)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        // Система может запретить выход на передний план — только пишем в лог.
        try {
            // The same id is used every time, so each call replaces the one progress
            // notification instead of adding another.
            startForeground(Notifications.ID_PROGRESS, note, type)
        } catch (t: Throwable) {
            Log.e("Compressor", "startForeground", t)
        }
    }

    private fun finish() {
        val all = Queue.jobs.value
        val done = all.filter { it.stage == Queue.Stage.DONE }
        val failed = all.count { it.stage == Queue.Stage.FAILED }

        // Example: 2 done and 1 failed gives the title "Готово: 2" and the text "Общий объём: <sum
        // of outBytes>, не вышло: 1".
        if (done.isNotEmpty() || failed > 0) {
            val title = if (done.size == 1) "Готово" else "Готово: ${done.size}"
            val text = when {
                done.size == 1 -> Budget.gainLine(done.first().sourceBytes, done.first().outBytes)
                done.isNotEmpty() ->
                    "Общий объём: ${Budget.humanSize(done.sumOf { it.outBytes })}" +
                        if (failed > 0) ", не вышло: $failed" else ""
                else -> "Не удалось сжать: $failed"
            }
            Notifications.done(this, title, text)
        }
        stopSelfSafely()
    }

    /**
     * Cancelling the worker makes its finally block skip the summary and stop, so both are done
     * here instead.
     */
    private fun stopEverything() {
        worker?.cancel()
        worker = null
        // Что не успело закончиться — честно помечаем, а не оставляем в «идёт».
        Queue.jobs.value.forEach { j ->
            if (j.stage == Queue.Stage.WORKING || j.stage == Queue.Stage.WAITING || j.stage == Queue.Stage.PROBING) {
                Queue.update(j.id) { it.copy(stage = Queue.Stage.FAILED, error = "отменено") }
            }
        }
        releaseWake()
        stopSelfSafely()
    }

    private fun stopSelfSafely() {
        // Removes the progress notification before the service stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // ─── wakelock ─────────────────────────────────────────────────────────

    private fun acquireWake() {
        // The lock is not reference counted, so acquiring only when it is not held keeps one
        // release enough to free it.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(PowerManager::class.java) ?: return
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Compressor:queue").apply {
            setReferenceCounted(false)
            // Тайм-аут на случай, если блокировку так и не освободят.
            acquire(WAKE_LIMIT_MS)
        }
    }

    private fun releaseWake() {
        // Any exception from release is swallowed, and the field is cleared either way.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling the scope makes the loop's finally block see an inactive context, so no summary
     * is posted after destruction.
     */
    override fun onDestroy() {
        releaseWake()
        worker?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CANCEL = "ru.brirodor.app.CANCEL"

        /** Наибольшее время удержания wakelock — 3 часа. */
        const val WAKE_LIMIT_MS = 3L * 60 * 60 * 1000

        fun start(ctx: Context) {
            // The system expects startForeground soon after this call; onStartCommand does that
            // through goForeground.
            ctx.startForegroundService(Intent(ctx, CompressService::class.java))
        }

        fun cancel(ctx: Context) {
            // A plain startService carries the cancel action, which onStartCommand handles before
            // it would go to the foreground.
            ctx.startService(Intent(ctx, CompressService::class.java).setAction(ACTION_CANCEL))
        }
    }
}
