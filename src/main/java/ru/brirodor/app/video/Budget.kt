package ru.brirodor.app.video

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Считает параметры перекодирования: три уровня качества и прогноз размера.
 */
object Budget {
    data class Level(
        val key: String,
        val title: String,
        val hint: String,
        val longSide: Int,            // верхняя граница длинной стороны
        val bpp: Double,              // bits per pixel per frame — главный рычаг размера
        val fpsCap: Double,
        val audioKbps: Int,
        val audioChannels: Int,       // 1 = моно
    )

    /**
     * Три варианта качества, каждый с оценкой размера; по умолчанию выбирается
     * самый тяжёлый, укладывающийся в 25 МБ (см. [recommended]).
     */
    val LEVELS = listOf(
        Level("high",   "Высокое",   "почти как оригинал", 1920, 0.110, 60.0, 128, 2),
        Level("medium", "Среднее",   "разумная середина",  1280, 0.105, 30.0,  96, 2),
        Level("light",  "Лёгкое",    "заметно легче, качество попроще", 854, 0.085, 30.0, 64, 1),
    )

    /**
     * An unknown key falls back to the medium level.
     */
    fun levelByKey(key: String?): Level = LEVELS.firstOrNull { it.key == key } ?: LEVELS[1]

    data class Source(
        val durationMs: Long,
        val width: Int,
        val height: Int,
        val rotation: Int = 0,
        val fps: Double = DEFAULT_FPS,
        val hasAudio: Boolean = true,
        val sizeBytes: Long = 0L,    // 0 = неизвестен
    ) {
        val durationSec: Double get() = durationMs / 1000.0

        /**
         * Rotations of 90 and 270 swap the sides for display.
         */
        val displayWidth: Int get() = if (rotation % 180 != 0) height else width
        val displayHeight: Int get() = if (rotation % 180 != 0) width else height

        /**
         * 0 means the bitrate is unknown.
         */
        val kbps: Double
            get() = if (durationSec <= 0 || sizeBytes <= 0) 0.0
                    else sizeBytes * 8 / durationSec / 1000

        val usable: Boolean get() = durationMs > 0 && width > 0 && height > 0
    }

    data class Plan(
        val levelKey: String,
        val width: Int,
        val height: Int,
        val outFps: Double,
        val videoKbps: Int,
        val audioKbps: Int,
        val audioChannels: Int,
    ) {
        val totalKbps: Int get() = videoKbps + audioKbps
        val dropAudio: Boolean get() = audioKbps == 0
    }

    data class Option(
        val level: Level,
        val plan: Plan,
        val estimateBytes: Long,     // ожидаемый размер
    )

    fun plan(src: Source, level: Level, videoKbpsOverride: Int? = null, stepDown: Int = 0): Plan {
        /**
         * Each stepDown halves the long side, never below 256. For example, 1920 shr 2 = 480.
         */
        val longSide = (level.longSide shr stepDown).coerceAtLeast(256)

        val (w, h) = fitLongSide(src.displayWidth, src.displayHeight, longSide)
        val fps = outputFps(src.fps, level.fpsCap)
        val audio = if (src.hasAudio) level.audioKbps else 0
        val video = videoKbpsOverride
            ?: videoKbps(w, h, fps, level.bpp, src, audio)

        return Plan(
            levelKey = level.key,
            width = w,
            height = h,
            outFps = fps,
            videoKbps = video.coerceIn(MIN_VIDEO_KBPS, MAX_VIDEO_KBPS),
            audioKbps = audio,
            audioChannels = if (audio == 0) 0 else level.audioChannels,
        )
    }

    /**
     * Битрейт видео по bpp, не выше битрейта исходника (за вычетом звука)
     * и не ниже [MIN_VIDEO_KBPS].
     */
    fun videoKbps(
        width: Int, height: Int, fps: Double, bpp: Double, src: Source, audioKbps: Int
    ): Int {
        // For example, 1280×720 at 30 fps with bpp 0.105 gives 921600 × 30 × 0.105 / 1000 ≈ 2903
        // kbps.
        val byQuality = bpp * width * height * fps / 1000.0
        // Caps video at 95% of the source bitrate minus audio. An unknown size leaves only the bpp
        // limit. A negative result, when audio exceeds the cap, is lifted to MIN_VIDEO_KBPS below.
        val byTarget = if (src.kbps > 0) (src.kbps * 0.95 - audioKbps) else Double.MAX_VALUE
        val videoKbps = minOf(byQuality, byTarget).coerceAtLeast(MIN_VIDEO_KBPS.toDouble())
        return videoKbps.roundToInt()
    }

    /** Вписываем длинную сторону в cap, короткую — строго пропорционально, чётными. */
    fun fitLongSide(srcW: Int, srcH: Int, cap: Int): Pair<Int, Int> {
        val w0 = srcW.coerceAtLeast(2).toDouble()
        val h0 = srcH.coerceAtLeast(2).toDouble()
        val longSide = maxOf(w0, h0)
        if (longSide <= cap) return even(w0.roundToInt()) to even(h0.roundToInt())
        val k = cap / longSide
        // Both sides are scaled by the same k. For example, 3840×2160 with cap 1280 gives k = 1/3
        // and 1280×720.
        return even((w0 * k).roundToInt()) to even((h0 * k).roundToInt())
    }

    /**
     * Odd values round down to even, with a floor of 2. For example, 853 becomes 852.
     */
    fun even(value: Int): Int = maxOf(2, value - (value % 2))

    /**
     * Оценка размера по суммарному битрейту.
     * Множитель 1.02 покрывает накладные расходы контейнера.
     */
    fun estimateBytes(plan: Plan, durationSec: Double): Long {
        if (durationSec <= 0) return 0
        val bits = (plan.totalKbps * 1000.0) * durationSec
        // For example, 3000 kbps for 60 s gives 180,000,000 bits, 22,500,000 bytes, and 22,950,000
        // bytes with the 1.02 factor.
        return (bits / 8.0 * MUX_FACTOR).roundToLong()
    }

    /** Варианты: от жирного к тощему, с прогнозом размера. */
    fun options(src: Source): List<Option> {
        if (!src.usable) return emptyList()
        return LEVELS.mapNotNull { level ->
            val p = plan(src, level)
            val est = estimateBytes(p, src.durationSec)
            // Уровень показываем только если он реально легче исходника.
            if (src.sizeBytes > 0 && est > src.sizeBytes * 0.95) null
            else Option(level, p, est)
        }.let { all ->
            // Подряд-дубли по размеру выкидываем: когда уровень упирается в
            // потолок исходника, «высокое» и «среднее» становятся одинаковыми.
            val out = mutableListOf<Option>()
            for (option in all) {
                // Null from an empty list counts as "keep", so the first option always stays; each
                // later one stays only if it is at least 10% smaller than the last kept one. For
                // example, 10 MB then 9.5 MB drops the second, since 9.5 > 9.0.
                if (out.lastOrNull()?.let { option.estimateBytes <= it.estimateBytes * 0.9 } != false) {
                    out.add(option)
                }
            }
            out
        }
    }

    /** Умолчание: самый тяжёлый вариант, укладывающийся в 25 МБ; иначе самый лёгкий. */
    fun recommended(options: List<Option>): Option? =
        options.firstOrNull { it.estimateBytes <= 26_214_400L } ?: options.lastOrNull()

    /**
     * Повторная попытка после промаха по цели: снижаем битрейт пропорционально,
     * с запасом на ошибку оценки.
     */
    fun retryKbps(previousKbps: Int, actualBytes: Long, targetBytes: Long): Int {
        if (actualBytes <= 0 || targetBytes <= 0) return previousKbps
        // The bitrate shrinks by target/actual with a further 7% margin. For example, 2000 kbps,
        // 30 MB actual and 25 MB target give 2000 × 25/30 × 0.93 ≈ 1550.
        return (previousKbps * targetBytes.toDouble() / actualBytes * 0.93)
            .roundToInt().coerceIn(MIN_VIDEO_KBPS, MAX_VIDEO_KBPS)
    }

    /** «3,7 МБ». */
    fun humanSize(bytes: Long): String {
        if (bytes < 0) return "—"
        if (bytes < 1024) return "$bytes Б"
        val units = listOf("КБ", "МБ", "ГБ")
        var v = bytes / 1024.0
        var i = 0
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        // Values of 100 and above show as integers, others with one decimal and a comma.
        val s = if (v >= 100) v.roundToInt().toString() else "%.1f".format(v)
        return s.replace('.', ',') + " " + units[i]
    }

    /** Строка итогов: «было 18,4 МБ → стало 3,9 МБ (−79 %)». */
    fun gainLine(before: Long, after: Long): String {
        val base = "было ${humanSize(before)} → стало ${humanSize(after)}"
        // No percentage is shown when a size is unknown or there is no gain.
        if (before <= 0 || after <= 0 || after >= before) return base
        val percent = ((before - after) * 100.0 / before).roundToInt()
        return "$base (−$percent %)"
    }

    /** «1:05» / «2:34:10» — хронометраж в стиле видеоплеера. */
    fun humanDuration(durationMs: Long): String {
        // Negative durations show as 0:00, and milliseconds are truncated.
        val total = max(0L, durationMs / 1000)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
        else String.format("%d:%02d", m, s)
    }

    const val DEFAULT_FPS = 30.0

    /**
     * Частота кадров выходного файла: исходная, если не выше кэпа уровня
     * (с допуском 0.5), иначе кэп. Неизвестная частота считается [DEFAULT_FPS].
     */
    fun outputFps(srcFps: Double, cap: Double): Double {
        val fps = if (srcFps > 0) srcFps else DEFAULT_FPS
        // The 0.5 tolerance keeps sources slightly above the cap, such as 30.3 fps at a cap of 30,
        // at their own rate.
        return if (fps <= cap + 0.5) fps else cap
    }
    const val MUX_FACTOR = 1.02
    const val MIN_VIDEO_KBPS = 64
    const val MAX_VIDEO_KBPS = 20_000
    const val MIN_GAIN = 0.05
}
