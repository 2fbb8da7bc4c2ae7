/*
 * Pins Budget's pure arithmetic with worked numbers. It covers how the output frame is scaled and
 * turned and how the frame rate is capped. It also covers how the video bitrate is bounded and
 * retried, which levels are offered and recommended, and how sizes, gains and durations read as
 * Russian text.
 */
package ru.brirodor.app

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.brirodor.app.video.Budget

class BudgetTest {
    /**
     * Duration is given in seconds so that bitrate cases can be reasoned in bytes per second. fps
     * and audio keep Source's defaults.
     */
    private fun source(width: Int = 1280, height: Int = 720, rotation: Int = 0, sizeBytes: Long = 0, seconds: Int = 10) =
        Budget.Source(seconds * 1000L, width, height, rotation, sizeBytes = sizeBytes)

    @Test fun sidesFitTheLevelEvenAndTurned() {
        assertEquals(1280 to 720, Budget.fitLongSide(3840, 2160, 1280))
        // 853×480 needs no scaling under 1920, yet it comes out as 852 so that both sides are
        // even.
        assertEquals(852 to 480, Budget.fitLongSide(853, 480, 1920))
        val portrait = Budget.plan(source(1920, 1080, rotation = 90), Budget.levelByKey("medium"))
        // Rotation 90 swaps the planned sides, so a 1920×1080 source at medium plans 720×1280.
        assertEquals(720 to 1280, portrait.width to portrait.height)
        // A null key falls back to LEVELS[1].
        assertEquals(Budget.LEVELS[1], Budget.levelByKey(null))
        assertEquals(30.0, Budget.outputFps(60.0, 30.0), 0.0)
        // A rate slightly above the cap, 30.3 against 30, is kept as is rather than forced down.
        assertEquals(30.3, Budget.outputFps(30.3, 30.0), 0.0)
        assertEquals(Budget.DEFAULT_FPS, Budget.outputFps(0.0, 60.0), 0.0)
    }

    @Test fun bitrateStaysUnderTheSourceAndAboveTheFloor() {
        // 1 250 000 bytes in 10 s is 1000 kbps: 95 % of it, less 96 kbps of sound.
        assertEquals(854, Budget.plan(source(sizeBytes = 1_250_000), Budget.levelByKey("medium")).videoKbps)
        assertEquals(Budget.MIN_VIDEO_KBPS, Budget.plan(source(sizeBytes = 10_000), Budget.levelByKey("medium")).videoKbps)
        // With 30 000 000 against 25 000 000 the rate drops from 2000 to 1550 kbps. With 0 in the
        // second place it stays at 2000.
        assertEquals(1550, Budget.retryKbps(2000, 30_000_000, 25_000_000))
        assertEquals(2000, Budget.retryKbps(2000, 0, 25_000_000))
    }

    @Test fun optionsDropWhatIsNotLighterAndRecommendWhatFits() {
        // A zero-width source is unusable, so no option is offered.
        assertEquals(emptyList<Budget.Option>(), Budget.options(source(width = 0)))
        val unknownSize = Budget.options(source(1920, 1080))
        // With the source size unknown, all three estimates are kept.
        assertEquals(listOf(8_888_025L, 3_823_725L, 1_413_975L), unknownSize.map { it.estimateBytes })
        assertEquals("high", Budget.recommended(unknownSize)?.level?.key)
        // Medium comes within 10 % of high here, so it is dropped.
        assertEquals(listOf("high", "light"), Budget.options(source(sizeBytes = 5_000_000)).map { it.level.key })
        // A 1080p source already as small as 2.5 MB leaves only the light level.
        assertEquals(listOf("light"), Budget.options(source(1920, 1080, sizeBytes = 2_500_000)).map { it.level.key })
        // At 300 seconds the recommendation moves down to light.
        assertEquals("light", Budget.recommended(Budget.options(source(1920, 1080, seconds = 300)))?.level?.key)
    }

    @Test fun sizesAndTimesReadAsText() {
        assertEquals("512 Б", Budget.humanSize(512))
        assertEquals("3,7 МБ", Budget.humanSize(3_879_731))
        assertEquals("150 МБ", Budget.humanSize(150L * 1024 * 1024))
        assertEquals("было 1000 Б → стало 250 Б (−75 %)", Budget.gainLine(1000, 250))
        assertEquals("было 1000 Б → стало 1000 Б", Budget.gainLine(1000, 1000))
        assertEquals("1:05", Budget.humanDuration(65_000))
        assertEquals("2:34:10", Budget.humanDuration(9_250_000))
    }
}
