package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.LevelProgression
import com.cymetor.scratchnwinlotto.types.MathModel
import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.VariableRTP
import com.google.gson.Gson
import java.io.File
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The game's rules that are plain functions (math model, levels, RTP tiers), on the shipped remote
// config defaults. In the sandbox too: kotlin.random on the plain JVM probes android.os.Build, whose
// failed start there would break the Robolectric tests that run after it.
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val defaults = File("src/main/res/xml/remote_config_defaults.xml").readText()

    private inline fun <reified T> config(key: String): T =
        Gson().fromJson(Regex("<key>$key</key>\\s*<value>(.*?)</value>").find(defaults)!!.groupValues[1], T::class.java)

    @Test
    fun winningOddsAndOutcomes() {
        // rtp * weight shared evenly over the factors, each share divided by its factor and the draws.
        assertArrayEquals(doubleArrayOf(0.126, 0.063, 0.0252, 0.0126, 0.0063),
            calculateWinningOdds(0.9, 0.0, 0.7, 1, listOf(1, 2, 5, 10, 20)).toDoubleArray(), 1e-12)
        // ev_delta tilts toward the low factors: 2, 1, 0, -1 times ev_delta * rtp * weight.
        assertArrayEquals(doubleArrayOf(0.405, 0.1575, 0.05625, 0.016875),
            calculateWinningOdds(0.9, 0.1, 1.0, 1, listOf(1, 2, 4, 8)).toDoubleArray(), 1e-12)
        repeat(200) {
            assertEquals(0, determineOutcome(listOf(1.0, 0.0)))
            assertEquals(1, determineOutcome(listOf(0.0, 1.0)))
            assertEquals(-1, determineOutcome(listOf(0.0, 0.0)))
            assertTrue(determineOutcome(listOf(0.5, 0.5)) >= 0)
        }
        // A trigger forces only the first draw, clamped to the last factor.
        assertEquals(listOf(1, -1, -1), determineOutcomes(3, listOf(0.0, 0.0), 7))
    }

    @Test
    fun matchThreeTickets() {
        val model = config<MathModel>("mm_irish_charms")
        val factors = mapOf("spots" to listOf(1, 2, 5, 10, 20), "bonus" to listOf(1, 2))
        repeat(50) {
            // Outcome 3 (the second FTUE play): one number three times, each showing 10 x the bet.
            val t = model.matchThree("irish_charms", 10, 0.9, Date(), 3)
            val spots = t.result.filter { it.placement == "spots" }
            assertEquals(listOf(100, 100, 100), spots.filter { it.hit }.map { it.value })
            assertEquals(6 to 4, spots.size to spots.map { it.display }.toSet().size)
            val bonus = t.result.single { it.placement == "bonus" }
            assertEquals(100 + if (bonus.hit) bonus.value else 0, t.winnings)
            if (bonus.hit) assertEquals("${bonus.value / 10}x", bonus.display)
        }
        var total = 0L
        repeat(20_000) {
            val t = model.matchThree("irish_charms", 10, 0.9, Date())
            assertTrue(t.result.all { it.value % 10 == 0 && it.value / 10 in factors.getValue(it.placement) })
            val hits = t.result.filter { it.hit }
            assertTrue(hits.count { it.placement == "spots" } in setOf(0, 3))
            assertEquals(hits.filter { it.placement == "spots" }.sumOf { it.value } / 3 + hits.filter { it.placement == "bonus" }.sumOf { it.value }, t.winnings)
            total += t.winnings
        }
        // Returns the model's rtp (6+ standard deviations of slack).
        assertEquals(0.9, total / 200_000.0, 0.1)
    }

    @Test
    fun matchPickTickets() {
        val model = config<MathModel>("mm_lucky_picks")
        repeat(50) {
            // The forced first draw wins factor 50.
            val t = model.matchPick("lucky_picks", 50, 0.9, Date(), 4)
            val picks = t.result.filter { it.placement == "picks" }
            val spots = t.result.filter { it.placement == "spots" }
            assertEquals(5 to 5, picks.size to spots.size)
            assertTrue(picks.any { it.hit && it.value == 2500 })
            // A win shows one number in both areas; every loss shows numbers of its own.
            assertEquals(picks.filter { it.hit }.map { it.display to it.value }.sortedBy { it.first }, spots.filter { it.hit }.map { it.display to it.value }.sortedBy { it.first })
            assertEquals(10 - picks.count { it.hit }, t.result.map { it.display }.toSet().size)
            assertEquals(picks.filter { it.hit }.sumOf { it.value }, t.winnings)
        }
        var total = 0L
        repeat(40_000) {
            val t = model.matchPick("lucky_picks", 50, 0.9, Date())
            assertTrue(t.result.all { it.value % 50 == 0 && it.value / 50 in listOf(1, 2, 5, 10, 50) })
            total += t.winnings
        }
        assertEquals(0.9, total / 2_000_000.0, 0.12)
    }

    @Test
    fun levelsAndXp() {
        val levels = config<LevelProgression>("level_progression")
        assertEquals(3, Player.level(levels, 60))
        assertEquals(2, Player.level(levels, 59))
        assertEquals(60, Player.xpToLevel(levels, 3))
        assertEquals(10, Player.level(levels, 1_000_000))
        assertEquals(900, Player.xpToLevel(levels, 12))
    }

    @Test
    fun rtpTiers() {
        val rtp = config<VariableRTP>("variable_rtp")
        val now = System.currentTimeMillis()
        val old = Date(now - 3_600_000)
        fun tier(coins: Int, createdAt: Date = old, purchaseEnds: Date? = null, at: Long? = now) =
            Player(coins = coins, createdAt = createdAt, enhancedOddsExpireAt = purchaseEnds).determineRtp(rtp, at)
        assertEquals(0.95, tier(1000, Date(now - 60_000)), 0.0)
        assertEquals(0.9, tier(1000, Date(now - 60_000), at = null), 0.0)
        assertEquals(0.95, tier(1000, purchaseEnds = Date(now + 60_000)), 0.0)
        assertEquals(0.9, tier(1000, purchaseEnds = Date(now - 60_000)), 0.0)
        assertEquals(1.0, tier(49), 0.0)
        assertEquals(0.95, tier(199), 0.0)
        assertEquals(0.9, tier(200), 0.0)
    }
}
