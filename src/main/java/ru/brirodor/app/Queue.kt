package ru.brirodor.app

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.brirodor.app.video.Budget

/** Очередь роликов. */
object Queue {

    /**
     * Choice value meaning keep the original; it is stored in the same field as a level key.
     */
    const val KEEP = "keep"

    /** Где ролик сейчас. Финальные — DONE и FAILED. */
    enum class Stage { PROBING, ASK, WAITING, WORKING, FAILED, DONE }

    data class Job(
        val id: Long,
        val uri: Uri,
        val name: String = "",
        val sourceBytes: Long = 0,
        val durationMs: Long = 0,
        val stage: Stage = Stage.PROBING,
        val percent: Int = 0,
        val width: Int = 0,
        val height: Int = 0,
        /** Размеры выхода. */
        val outWidth: Int = 0,
        val outHeight: Int = 0,
        val hasAudio: Boolean = true,
        val fps: Double = 30.0,
        val options: List<Budget.Option> = emptyList(),
        /** Ключ выбранного уровня либо "keep" — оставить оригинал. */
        val choice: String? = null,
        val outPath: String? = null,
        val outBytes: Long = 0,
        val overshoot: Boolean = false,
        val error: String? = null
    ) {
        /** Конечное состояние: готов или с ошибкой. */
        val finished get() = stage == Stage.DONE || stage == Stage.FAILED
        val kept get() = choice == KEEP
        /** Обещанный размер итога: прогноз выбранного уровня, а не факт. */
        val promisedBytes: Long
            get() = options.firstOrNull { it.level.key == choice }?.estimateBytes ?: 0
    }

    private val _jobs = MutableStateFlow<List<Job>>(emptyList())
    val jobs = _jobs.asStateFlow()

    /** Выбор преднабора: null — не задан, иначе ключ уровня или "keep".
     *  Хранится только в памяти процесса. */
    private val _defaultChoice = MutableStateFlow<String?>(null)
    val defaultChoice = _defaultChoice.asStateFlow()
    fun setDefaultChoice(key: String?) { _defaultChoice.value = key }

    /**
     * Only changed inside the synchronized add, so ids start at 1 and are never reused after
     * remove.
     */
    private var nextId = 1L

    /** Добавляет ролики, пропуская уже лежащие в очереди по URI. */
    @Synchronized
    fun add(uris: List<Uri>): Int {
        // Reading the current URIs and appending must happen under one lock, otherwise two
        // concurrent adds could both insert the same URI.
        val seen = _jobs.value.map { it.uri }.toSet()
        // Duplicates within the call are dropped too: with A queued, adding [A, B, B] adds one B
        // and returns 1.
        val fresh = uris.distinct().filterNot { it in seen }
        if (fresh.isEmpty()) return 0
        _jobs.update { cur -> cur + fresh.map { Job(nextId++, it) } }
        return fresh.size
    }

    @Synchronized
    fun update(id: Long, change: (Job) -> Job) {
        // An unknown id leaves every job unchanged.
        _jobs.update { cur -> cur.map { if (it.id == id) change(it) else it } }
    }

    @Synchronized
    fun remove(id: Long) {
        _jobs.update { cur -> cur.filter { it.id != id } }
    }

    /** Убирает все завершённые ролики одним обновлением. */
    @Synchronized
    fun clearFinished() {
        // Remaining jobs keep their order.
        _jobs.update { cur -> cur.filterNot { it.finished } }
    }

    /** Следующий по очереди ролик, которому нужна работа: зонд или запуск. */
    fun nextPending(): Job? =
        _jobs.value.firstOrNull { it.stage == Stage.PROBING || it.stage == Stage.WAITING }

    fun hasPending() = nextPending() != null

    /** Готовые ролики с файлом на выходе. */
    fun ready() = _jobs.value.filter { it.stage == Stage.DONE && it.outPath != null }
}
