/*
 * Robolectric tests that drive the app's page bridge with "functions:" requests for ticket play,
 * missions, daily and hourly bonuses, rewarded ads, leaderboards and unlockables, then check the
 * JSON replies and the Firestore documents those requests leave behind. Each test starts from a
 * launched Page on which newPlayer() has run, and its expected numbers are worked out from the
 * remote config defaults listed above the class. A test shapes the player's state by writing
 * fields with seed or by setting Firestore documents directly, and only then makes the request it
 * checks. Replies are read three ways: data gives the data object, ask gives the whole reply with
 * data or error and code, and error gives the error message alone.
 */
package com.cymetor.scratchnwinlotto

import android.app.AlarmManager
import android.app.Notification
import android.os.SystemClock
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Jobs 7-11 and 15 through the bridge: values follow src/main/res/xml/remote_config_defaults.xml
// (new player 1000 coins, 2 free irish_charms; irish_charms bet 10, win factors [1, 2, 5, 10, 20];
// FTUE outcomes [1, 3]; levels at 20, 60, 120, 200 xp paying 50, 75, 100, 150).
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class PlayJobsTest {
    /**
     * Reassigned by repliesWithoutPlayerOrArguments, which needs a page with no player; every
     * other test uses the page set up before it.
     */
    private lateinit var page: Page
    /**
     * Read on each use, so it names whichever account is signed in at that moment; the !! throws
     * when no account is signed in.
     */
    private val uid get() = Firebase.auth.uid!!
    /**
     * Firestore path of the player's document; the missions, rewards, history and progress
     * documents live in subcollections under it.
     */
    private val me get() = "players/$uid"

    @Before
    fun newPlayer() {
        // Runs before every test, including the one that then relaunches without a player, so each
        // test starts with the balances listed above the class.
        page = Page.launch().newPlayer()
    }

    @Test
    fun playTickets() {
        // Three tickets, two of them free (the bet multiplier waits until they are used up); every
        // first-time play of this call wins factor 2.
        val play = page.data("functions:createRounds", """{"key":"irish_charms","quantity":3,"betMultiplier":2}""")
        // ftue is true on a new player's first call; the FTUE outcomes 1 and 3 pick the factors 2
        // and 10 out of [1, 2, 5, 10, 20], matching the first and second first-time plays checked
        // in this test.
        assertTrue(play.getBoolean("ftue"))
        val rounds = play.getJSONArray("rounds")
        var won = 0
        // Only the first ticket's key and bet are read here, but every ticket of this call is
        // stored with bet 10 and the balance drops by just 10, so the requested multiplier of 2 is
        // used nowhere in this call.
        assertEquals("irish_charms" to 10, rounds.getJSONObject(0).getJSONObject("ticket").let { it.getString("key") to it.getInt("bet") })
        for (i in 0 until 3) {
            val ticket = rounds.getJSONObject(i).getJSONObject("ticket")
            // Hits are the result entries whose hit flag is set; each ticket shows exactly three
            // spot hits worth 20, that is factor 2 times bet 10.
            val hits = objects(ticket.getJSONArray("result")).filter { it.getBoolean("hit") }
            assertEquals(listOf(20, 20, 20), hits.filter { it.getString("placement") == "spots" }.map { it.getInt("value") })
            // Winnings count the 20 once, not once per spot hit, and add each bonus hit's value on
            // top, so a ticket with no bonus hits wins exactly 20.
            assertEquals(20 + hits.filter { it.getString("placement") == "bonus" }.sumOf { it.getInt("value") }, ticket.getInt("winnings"))
            won += ticket.getInt("winnings")
        }
        // Each round carries its own event list, and each event's player snapshot shows the state
        // right after that event, so the order of coin changes can be read from them.
        val events = (0 until 3).map { objects(rounds.getJSONObject(it).getJSONArray("events")) }
        assertEquals(listOf("PLAY_TICKET", "OUTCOME", "EARN_XP"), events[0].map { it.getString("type") })
        // The second round levels up because xp goes 10, 20, 30 over the three rounds and the
        // first level is at 20 xp; LEVEL_UP comes before EARN_XP in the list.
        assertEquals(listOf("PLAY_TICKET", "OUTCOME", "LEVEL_UP", "EARN_XP"), events[1].map { it.getString("type") })
        // After the first free ticket, one of the two free irish_charms tickets remains.
        assertEquals("""{"irish_charms":1}""", events[0][0].getJSONObject("player").getJSONObject("freeRoomTickets").toString())
        // Free tickets cost nothing; the third is charged after the level-up reward.
        assertEquals(events[1][2].getJSONObject("player").getInt("coins") - 10, events[2][0].getJSONObject("player").getInt("coins"))
        // The reward of 50 is the first of the configured level payouts and is added between the
        // second round's OUTCOME and LEVEL_UP snapshots.
        assertEquals(events[1][1].getJSONObject("player").getInt("coins") + 50, events[1][2].getJSONObject("player").getInt("coins"))
        // Each round adds 10 xp at bet 10; the last EARN_XP of each list is read in case a round
        // holds more than one.
        assertEquals(listOf(10, 20, 30), events.map { e -> e.last { it.getString("type") == "EARN_XP" }.getJSONObject("player").getInt("xp") })
        // Worked total: start 1000, minus the single paid bet of 10, plus all three winnings, plus
        // the 50 level reward; if won were 60 the balance would be 1100.
        val coins = 1000 - 10 + won + 50
        assertEquals(coins, events[2][1].getJSONObject("player").getInt("coins"))
        // The condition passed with the path names the state expected after the third play, xp 30,
        // so the fields below are compared with that write and not an earlier one.
        val player = page.doc(me) { it.optInt("xp") == 30 }
        // c matches the coin total, b the 10 coins actually bet and w the summed winnings; the two
        // free tickets add nothing to b.
        assertEquals(coins, player.getInt("c"))
        assertEquals(10, player.getInt("b"))
        assertEquals(won, player.getInt("w"))
        // Both free irish_charms tickets are spent.
        assertEquals(0, player.getJSONObject("frt").getInt("irish_charms"))
        assertEquals(1, player.getJSONObject("tpc").getInt("irish_charms"))
        // Kept as a lambda so each call queries the tickets collection again; result reads the
        // finished query task.
        val tickets = { Firebase.firestore.collection("tickets").get().result.documents.map { it.data!! } }
        // Ticket documents are written apart from the reply, so the test settles until all three
        // exist before checking them.
        page.settle(Long.MAX_VALUE) { tickets().size == 3 }
        assertEquals(listOf(10, 10, 10), tickets().map { (it["b"] as Long).toInt() })
        assertEquals(won, tickets().sumOf { (it["w"] as Long).toInt() })
        // The daily leaderboard entry is keyed by today's date in UTC-7 and by the player's uid,
        // and it holds the winnings so far.
        assertEquals(won, page.doc("leaderboards/$today/scores/$uid") { it.has("w") }.getInt("w"))

        // The second first-time play wins factor 10 at twice the bet: a medium win (1 gem) and a big hit.
        val big = page.ask("functions:createRounds", """{"key":"irish_charms","quantity":1,"betMultiplier":2}""")
            .getJSONObject("data").getJSONArray("rounds").getJSONObject(0)
        val ticket = big.getJSONObject("ticket")
        assertEquals("irish_charms.2x", ticket.getString("key"))
        assertEquals(20, ticket.getInt("bet"))
        val w = ticket.getInt("winnings")
        val outcome = objects(big.getJSONArray("events"))[1]
        // The balance drops by the doubled bet of 20 and gains this ticket's winnings.
        assertEquals(coins - 20 + w, outcome.getJSONObject("player").getInt("coins"))
        assertEquals("medium", outcome.getJSONObject("winSize").getString("size"))
        // xp rises from 30 to 50, which is 20 for a bet of 20 against 10 for a bet of 10, and the
        // medium win brings the gem count to 1.
        assertEquals(1, page.doc(me) { it.optInt("xp") == 50 }.getInt("g"))
        val hit = page.doc("big_hits/$today/scores/$uid") { it.has("w") }
        assertEquals(w, hit.getInt("w"))
        // mlt is the winnings divided by the 20-coin bet in integer arithmetic; at factor 10 with
        // no bonus hits that is 200 / 20 = 10.
        assertEquals(w / 20, hit.getInt("mlt"))
        assertEquals("Irish Charms", hit.getString("tn"))
        // The leaderboard entry keeps adding up: the first three winnings plus this one.
        assertEquals(won + w, page.doc("leaderboards/$today/scores/$uid") { it.optInt("w") == won + w }.getInt("w"))

        // Pausing commits the play history.
        page.pause()
        // Flattens every field value of every history document into one comma-joined string, so a
        // single substring test can find an entry.
        val history = { Firebase.firestore.collection("$me/history").get().result.documents.flatMap { it.data!!.values }.joinToString() }
        // The expected entry covers the first three-ticket batch, with coins going from 1000 to
        // 990 + won: the bet of 10 and the winnings, without the 50-coin level reward.
        page.settle(Long.MAX_VALUE) { "BT-3-irish_charms,c,1000,${990 + won}," in history() }
        // Passing the history string as the message shows every stored entry if the check fails.
        assertTrue(history(), "BT-3-irish_charms,c,1000,${990 + won}," in history())
    }

    @Test
    fun playRules() {
        // Seeded state: 25 coins, 10 gems, 170 xp (level 4, since the levels start at 20, 60 and
        // 120) and no free irish_charms tickets, so every play below is paid.
        seed(mapOf("c" to 25, "g" to 10, "xp" to 170, "frt" to mapOf("irish_charms" to 0)))
        // The room's last ticket unlocked, so the progress reminder may name it.
        page.ask("functions:putPlayerUnlockables", """{"category":"roomLastTicket","index":0}""")
        // An unknown ticket key fails on the missing ticket config before any balance check.
        assertEquals("Could not retrieve or parse RemoteConfig value for ticket ui config.", page.error("functions:createRounds", """{"key":"nope"}"""))
        // 25 coins do not cover a lucky_picks ticket, so the reply carries the failed-precondition
        // code along with the message.
        val poor = page.ask("functions:createRounds", """{"key":"lucky_picks"}""")
        assertEquals("Player has insufficient funds." to "failed-precondition", poor.getString("error") to poor.getString("code"))
        // Quantity 0 is rejected, because both quantity and betMultiplier must be positive.
        assertEquals("Arguments `quantity` and `betMultiplier` must be positive.", page.error("functions:createRounds", """{"key":"irish_charms","quantity":0}"""))

        // Third call of the session: a recurring ad; first autoplay: no achievement yet.
        val first = page.data("functions:createRounds", """{"key":"irish_charms","autoplay":true}""")
            .getJSONArray("rounds").getJSONObject(0)
        val w1 = first.getJSONObject("ticket").getInt("winnings")
        val e1 = objects(first.getJSONArray("events"))
        // This autoplay adds no achievement event yet; RECURRING_AD trails the list and names its
        // ad placement.
        assertEquals(listOf("PLAY_TICKET", "OUTCOME", "EARN_XP", "RECURRING_AD"), e1.map { it.getString("type") })
        assertEquals("EarnRecurringGems", e1[3].getString("adPlacement"))
        // Balance after the bet: 25 - 10 = 15.
        assertEquals(15, e1[0].getJSONObject("player").getInt("coins"))
        // 180 xp: level 4, 20 xp short of the room at level 5 (two or, from the xp before the play, three plays).
        page.settle(Long.MAX_VALUE) { "You've almost reached Golden Hall!" in reminders() }
        val (text, hours) = reminders()["You've almost reached Golden Hall!"] ?: throw AssertionError("no progress reminder: ${reminders()}")
        assertTrue(text, text.matches(Regex("Play Irish Charms [23] more times to unlock it!")))
        // Due in 48 hours, rounded to the nearest hour by reminders().
        assertEquals(48, hours)
        // apc is 1 after the first autoplay, and xp is 180.
        page.doc(me) { it.optInt("apc") == 1 && it.optInt("xp") == 180 }

        // Second autoplay at twice the bet: factor 10, autoplay achievement, level 5 and the next room.
        val second = page.data("functions:createRounds", """{"key":"irish_charms","autoplay":true,"betMultiplier":2}""")
            .getJSONArray("rounds").getJSONObject(0)
        val w2 = second.getJSONObject("ticket").getInt("winnings")
        val e2 = objects(second.getJSONArray("events"))
        assertEquals(listOf("PLAY_TICKET", "OUTCOME", "AUTOPLAY_ACHIEVEMENT", "LEVEL_UP", "ROOM_UNLOCK", "EARN_XP"), e2.map { it.getString("type") })
        // Worked balance: 15 after the first bet, plus its winnings, minus the 20 bet, plus the
        // second winnings, plus the autoplay achievement's 50 and the level-5 payout of 150.
        val c = 15 + w1 - 20 + w2 + 50 + 150
        // The LEVEL_UP snapshot already includes both rewards, since the achievement event comes
        // first.
        assertEquals(c, e2[3].getJSONObject("player").getInt("coins"))
        // The achievement reports its reward of 50 and an autoplay count of 2.
        assertEquals("""{"reward":50,"count":2}""", e2[2].getJSONObject("achievement").toString())
        assertEquals(200, e2[3].getJSONObject("player").getInt("xp"))
        // Both the achievement and the level-up leave a reward multiplier pending.
        assertTrue(e2[2].getBoolean("pendingMultiplierAvailable") && e2[3].getBoolean("pendingMultiplierAvailable"))
        // ROOM_UNLOCK names room 1, the room opened at level 5.
        assertEquals(1, e2[4].getInt("room"))
        val p = page.doc(me) { it.optInt("xp") == 200 }
        // Gems are the 5 left after the unlock plus 1, and apc counts the two autoplays.
        assertEquals(listOf(c, 5 + 1, 2), listOf(p.getInt("c"), p.getInt("g"), p.getInt("apc")))
    }

    @Test
    fun missions() {
        // Three at a time, in the configured order; the ad mission takes the last position.
        val got = page.data("functions:getPlayerMissions")
        // allNew is true on a new player's first fetch.
        assertTrue(got.getBoolean("allNew"))
        // Missions come back as id and position pairs.
        assertEquals(listOf("play-1" to 1, "win-1" to 2, "ad-1" to 3), missionsOf(got))
        // Reward amounts follow the listed order: 100 for play-1, 2 for win-1 and 150 for ad-1.
        assertEquals(listOf(100, 2, 150), objects(got.getJSONArray("configs")).map { it.getJSONObject("reward").getInt("amount") })
        // The ad mission's document is marked with ad set to true.
        assertEquals(true, page.doc("$me/missions/ad-1") { it.has("ad") }.getBoolean("ad"))
        assertEquals(1, page.doc("$me/missions/play-1") { it.has("pos") }.getInt("pos"))

        // Three first-time plays (all wins) finish "play 3" and "win 2 on irish_charms".
        val rounds = page.data("functions:createRounds", """{"key":"irish_charms","quantity":3}""").getJSONArray("rounds")
        val done = objects(rounds.getJSONObject(2).getJSONArray("events")).filter { it.getString("type") == "MISSION_ACCOMPLISHED" }
            .map { it.getJSONObject("player").getJSONObject("mission") }
        assertEquals(setOf("play-1", "win-1"), done.map { it.getString("id") }.toSet())
        // Accomplished missions hold s 1, with their progress in cnt: 3 plays and 2 wins.
        assertEquals("[3]", page.doc("$me/missions/play-1") { it.optInt("s") == 1 }.getJSONArray("cnt").toString())
        assertEquals("[2]", page.doc("$me/missions/win-1") { it.optInt("s") == 1 }.getJSONArray("cnt").toString())
        // Coin balance once the third play is stored, used as the base for the claims below.
        val coins = page.doc(me) { it.optInt("xp") == 30 }.getInt("c")

        // State 2 claims an accomplished mission; the reply confirms success, flags a pending
        // multiplier and returns the mission with s 2.
        val play = page.data("functions:updatePlayerMission", """{"id":"play-1","state":2}""")
        assertTrue(play.getBoolean("success") && play.getBoolean("pendingMultiplierAvailable"))
        assertEquals(2, play.getJSONObject("data").getInt("s"))
        // Claiming win-1 pays its 2 free irish_charms tickets.
        page.ask("functions:updatePlayerMission", """{"id":"win-1","state":2}""")
        // State 3 is accepted for ad-1 even though its goal is unmet, and the reply shows s 3.
        assertEquals(3, page.data("functions:updatePlayerMission", """{"id":"ad-1","state":3}""").getJSONObject("data").getInt("s"))
        // Only play-1's 100 coins reach the balance, because the skipped ad mission's 150 is not
        // paid; free tickets are back to 2 after the three plays used up the first two.
        val p = page.doc(me) { it.optInt("c") == coins + 100 && it.getJSONObject("frt").optInt("irish_charms") == 2 }
        assertEquals(listOf(coins + 100, 2), listOf(p.getInt("c"), p.getJSONObject("frt").getInt("irish_charms")))
        // Each mission document keeps the state it was set to.
        assertEquals(listOf(2, 2, 3), listOf("play-1", "win-1", "ad-1").map { page.doc("$me/missions/$it") { d -> d.optInt("s") > 1 }.getInt("s") })

        // The skipped ad mission keeps position 3; level 2 (30 xp) lets the hard mission take position 1.
        val again = page.data("functions:getPlayerMissions")
        assertEquals(false, again.getBoolean("allNew"))
        // Claimed missions are no longer returned, and nothing takes position 2 in this listing.
        assertEquals(listOf("ad-1" to 3, "hit-1" to 1), missionsOf(again))
    }

    @Test
    fun aMissionIdWithoutConfigIsPassedOver() {
        // Reads the private values map of the remote config instance by reflection, so one key can
        // be replaced for this test alone.
        val values = FirebaseRemoteConfig::class.java.getDeclaredField("values").apply { isAccessible = true }
        // A mutable copy is edited and written back rather than changing the stored map in place.
        val config = (values.get(Firebase.remoteConfig) as Map<*, *>).toMutableMap()
        // Inserts a mission id no-1, which has no config of its own, right after play-1 in the
        // progression string.
        config["mission_progression"] = (config["mission_progression"] as String).replace("\"play-1\", ", "\"play-1\", \"no-1\", ")
        values.set(Firebase.remoteConfig, config)
        // The unconfigured id is passed over without taking a slot, so the listing matches the
        // default one.
        assertEquals(listOf("play-1" to 1, "win-1" to 2, "ad-1" to 3), missionsOf(page.data("functions:getPlayerMissions")))
        // ad-1 still lands on position 3, so the skipped id did not push the positions along.
        assertEquals(3, page.doc("$me/missions/ad-1") { it.has("pos") }.getInt("pos"))
    }

    @Test
    fun missionRules() {
        // One base time for both seeded missions, so their ages are exact offsets from it.
        val now = System.currentTimeMillis()
        // A skip an hour old has served its penalty (its position is free); one of ten minutes holds it.
        for ((id, pos, age) in listOf(Triple("play-1", 1, 3_700_000L), Triple("win-1", 2, 600_000L)))
            // Written straight to Firestore with equal creation and update times, without the
            // settle that seed adds.
            Firebase.firestore.collection("$me/missions").document(id)
                .set(mapOf("cnt" to listOf<Int>(), "s" to 3, "pos" to pos, "ct" to Date(now - age), "ut" to Date(now - age)))
        // The ad mission takes the last free position; at level 1 the hard mission (level 2) is not offered.
        val got = page.data("functions:getPlayerMissions")
        // play-1 is filtered out before comparing because it may or may not be given its freed
        // position again; win-1's penalty still holds position 2.
        assertEquals(listOf("win-1" to 2, "ad-1" to 3), missionsOf(got).filter { it.first != "play-1" })
        // Whatever happens to play-1, it is not listed in the skipped state.
        assertTrue(objects(got.getJSONArray("missions")).none { it.getString("id") == "play-1" && it.getInt("s") == 3 })
        val h = "functions:updatePlayerMission"
        assertEquals("The mission ID was not specified", page.error(h, "{}"))
        // An unknown state value such as 9 gets the same message as a missing state.
        assertEquals("The mission state was not specified", page.error(h, """{"id":"play-1","state":9}"""))
        // The config key is built from the id, so no-1 becomes mission_no_1.
        assertEquals("Could not retrieve or parse RemoteConfig value for `mission_no_1`", page.error(h, """{"id":"no-1","state":2}"""))
        // hit-1 has a config but is not assigned to this level-1 player.
        assertEquals("Player does not have mission with ID `hit-1`", page.error(h, """{"id":"hit-1","state":2}"""))
        // Goals not finished: no change, no reward.
        val early = page.data(h, """{"id":"ad-1","state":2}""")
        assertEquals(false, early.getBoolean("success"))
        assertEquals(0, early.getJSONObject("data").getInt("s"))
        // Gives any stray write time to land before checking that the coins and the mission state
        // are unchanged.
        page.settle(300)
        assertEquals(1000, page.doc(me).getInt("c"))
        assertEquals(0, page.doc("$me/missions/ad-1").getInt("s"))
    }

    @Test
    fun dailyAndHourlyBonus() {
        val daily = page.data("functions:claimDailies")
        // The daily reply lists the seven day payouts in order.
        assertEquals(listOf(100, 150, 200, 250, 300, 400, 500), objects(daily.getJSONArray("days")).map { it.getInt("coins") })
        // A new player's first claim starts at streak 0 and pays the first day's 100.
        assertEquals("""{"consecutiveDays":0,"coins":100}""", daily.getJSONObject("bonus").toString())
        assertTrue(daily.getBoolean("pendingMultiplierAvailable"))
        val hourly = page.data("functions:claimHourlyBonus")
        // The hourly bonus pays 50 for period 4.
        assertEquals("""{"period":4,"coins":50}""", hourly.getJSONObject("bonus").toString())
        assertTrue(hourly.getBoolean("pendingMultiplierAvailable"))
        // Worked balance: 1000 + 100 daily + 50 hourly = 1150, and the streak cdc stays 0.
        val p = page.doc(me) { it.optInt("c") == 1150 }
        assertEquals(1150, p.getInt("c"))
        assertEquals(0, p.getInt("cdc"))
    }

    @Test
    fun bonusStreakAndPeriod() {
        // One hour in milliseconds.
        val h = 3_600_000L
        // Sets the last claim time ldc to ago milliseconds back and the streak cdc to streak, then
        // claims and returns the whole reply.
        fun daily(ago: Long, streak: Int): JSONObject {
            seed(mapOf("ldc" to Date(System.currentTimeMillis() - ago), "cdc" to streak))
            return page.ask("functions:claimDailies")
        }
        // One minute short of 24 hours reports 23 hours lapsed, so hours are counted whole and the
        // claim needs the full 24.
        assertEquals("Daily coins not available yet. Hours lapsed: 23. Source: .", daily(24 * h - 60_000, 2).getString("error"))
        // Within 48 hours the streak grows; days past the list pay the last day's coins.
        assertEquals("""{"consecutiveDays":3,"coins":250}""", daily(48 * h - 60_000, 2).getJSONObject("data").getJSONObject("bonus").toString())
        // Streak 8 becomes 9, beyond the seventh entry, so the last entry, 500, is paid.
        assertEquals("""{"consecutiveDays":9,"coins":500}""", daily(30 * h, 8).getJSONObject("data").getJSONObject("bonus").toString())
        // At exactly 48 hours the streak resets to 0 and pays 100.
        assertEquals("""{"consecutiveDays":0,"coins":100}""", daily(48 * h, 5).getJSONObject("data").getJSONObject("bonus").toString())
        // 1000 starting coins plus the three successful claims; the refused one adds nothing.
        assertEquals(1000 + 250 + 500 + 100, page.doc(me) { it.optInt("c") == 1850 }.getInt("c"))
        // The reminder names what the next claim pays.
        page.settle(Long.MAX_VALUE) { "Your daily bonus of 150 coins is ready!" in reminders() }
        assertEquals(listOf("Your daily bonus of 150 coins is ready!"), reminders().keys.filter { it.startsWith("Your daily") })

        // One minute short of four hours since the last hourly claim lhc is 239 minutes.
        seed(mapOf("lhc" to Date(System.currentTimeMillis() - 4 * h + 60_000)))
        assertEquals("Hourly coins not available yet. Period: 4, minutes lapsed: 239. Source: .", page.error("functions:claimHourlyBonus"))
        // At exactly four hours the claim succeeds.
        seed(mapOf("lhc" to Date(System.currentTimeMillis() - 4 * h)))
        assertEquals("""{"period":4,"coins":50}""", page.data("functions:claimHourlyBonus").getJSONObject("bonus").toString())
        // 1850 + 50 = 1900.
        assertEquals(1900, page.doc(me) { it.optInt("c") == 1900 }.getInt("c"))
    }

    @Test
    fun rewardedAds() {
        // A single placement replies with one object holding success and the placement.
        assertEquals("""{"success":true,"placement":"EarnFreeTicket"}""", page.data("functions:canShowRewardedAd", """{"placement":"EarnFreeTicket"}""").toString())
        // A list of placements replies with one entry per placement.
        assertEquals(2, page.ask("functions:canShowRewardedAd", """{"placements":["EarnFreeTicket","EarnFreeCoins"]}""").getJSONArray("data").length())
        // The reward for EarnFreeTicket is one unit, with the placement name as currency.
        assertEquals("""{"placement":"EarnFreeTicket","currency":"EarnFreeTicket","amount":1}""", page.data("functions:getRewardForPlacement", """{"placement":"EarnFreeTicket"}""").toString())

        // EarnFreeTicket pays one lucky_picks ticket every second view; each view spends one of its 2 allowances.
        val first = page.data("functions:showRewardedAd", """{"placement":"EarnFreeTicket"}""")
        // The view runs through the native ad events, and the dismissal reports it as completed.
        page.waitFor("ads:rewardedVideoDidPresent")
        assertTrue(page.waitFor("ads:rewardedVideoWillDismiss").getBoolean("completed"))
        repeat(2) { page.waitFor("ads:rewardedVideoDidLoad") } // at start-up, and again after the view
        // The first view pays nothing yet: no reward name, cnt 1 and cpl 0, and the allowance alw
        // drops from 2 to 1.
        assertTrue(first.getBoolean("success") && first.isNull("name"))
        assertEquals(listOf(1, 0), first.getJSONObject("reward").let { listOf(it.getInt("cnt"), it.getInt("cpl")) })
        assertEquals(1.0, first.getJSONObject("reward").getDouble("alw"), 0.01)
        val second = page.data("functions:showRewardedAd", """{"placement":"EarnFreeTicket"}""")
        // The second view pays one lucky_picks ticket, resets cnt to 0 and raises cpl to 1.
        assertEquals("ticket.lucky_picks" to 1, second.getString("name") to second.getInt("amount"))
        assertEquals(listOf(0, 1), second.getJSONObject("reward").let { listOf(it.getInt("cnt"), it.getInt("cpl")) })
        // The paid ticket reaches the player document under frt.
        assertEquals(1, page.doc(me) { it.has("frt") && it.getJSONObject("frt").has("lucky_picks") }.getJSONObject("frt").getInt("lucky_picks"))

        val rewards = page.data("functions:getPlayerRewards")
        // The progression config returned with the rewards includes placements not yet viewed,
        // such as EarnFreeCoins.
        assertTrue(rewards.getJSONObject("rewardProgression").getJSONObject("placements").has("EarnFreeCoins"))
        // The first reward entry is EarnFreeTicket's; both of its allowances are spent, so alw is
        // 0.
        val r = rewards.getJSONArray("rewards").getJSONObject(0)
        assertEquals(listOf("EarnFreeTicket", 0, 1), listOf(r.getString("id"), r.getInt("cnt"), r.getInt("cpl")))
        assertEquals(0.0, r.getDouble("alw"), 0.01)
    }

    @Test
    fun rewardRules() {
        // Shared base time for both seeded reward documents.
        val now = System.currentTimeMillis()
        // Allowances refill at rate per period, up to the rate.
        for ((id, ago) in listOf("EarnRecurringGems" to 1_800_000L, "EarnFreeCoins" to 172_800_000L))
            Firebase.firestore.collection("$me/rewards").document(id).set(mapOf("cnt" to 0, "cpl" to 0, "alw" to 0.5, "ct" to Date(now - ago), "ut" to Date(now - ago)))
        val alw = objects(page.data("functions:getPlayerRewards").getJSONArray("rewards")).associate { it.getString("id") to it.getDouble("alw") }
        assertEquals(2.0, alw["EarnRecurringGems"]!!, 0.01)
        assertEquals(5.0, alw["EarnFreeCoins"]!!, 0.01)
        // An unknown placement fails on the missing reward config.
        assertEquals("Reward config could not be found for placement: Nope", page.error("functions:showRewardedAd", """{"placement":"Nope"}"""))

        // An ad view counts toward the ad mission's goal (2 views).
        page.ask("functions:getPlayerMissions")
        page.doc("$me/missions/ad-1") { it.has("ad") }
        for (views in 1..2) {
            // Each EarnMissionGoal view names a 150-coin reward and returns the ad mission with
            // its view count.
            val goal = page.data("functions:showRewardedAd", """{"placement":"EarnMissionGoal"}""")
            assertEquals("coins" to 150, goal.getString("name") to goal.getInt("amount"))
            // Worked: the first view gives cnt [1] and s 0, and the second gives cnt [2] and s 1,
            // the goal of 2 being met.
            assertEquals("[$views]" to views - 1, goal.getJSONObject("mission").let { it.getJSONArray("cnt").toString() to it.getInt("s") })
        }
        assertEquals(1, page.doc("$me/missions/ad-1") { it.optInt("s") == 1 }.getInt("s"))

        // The daily bonus leaves a multiplier pending: the multiplier ad offers it, the claim pays it once.
        page.ask("functions:claimDailies")
        assertTrue(page.data("functions:showRewardedAd", """{"placement":"EarnRewardMultiplier"}""").getBoolean("success"))
        // The claim pays the daily's 100 coins a second time.
        assertEquals("""{"success":true,"rewards":{"coins":100}}""", page.data("functions:claimRewardMultiplier", """{"key":"claimDailies"}""").toString())
        // A second claim of the same key fails, so the multiplier pays only once.
        assertEquals("Could not find pending reward multiplier with specified name.", page.error("functions:claimRewardMultiplier", """{"key":"claimDailies"}"""))
        assertEquals(1200, page.doc(me) { it.optInt("c") == 1200 }.getInt("c"))
        // A placement named coins pays 1 coin directly, with reward null.
        assertEquals("""{"success":true,"name":"coins","amount":1,"reward":null}""", page.data("functions:showRewardedAd", """{"placement":"coins"}""").toString())
        // 1200 + 1 = 1201.
        assertEquals(1201, page.doc(me) { it.optInt("c") == 1201 }.getInt("c"))
    }

    @Test
    fun leaderboardAndBigHits() {
        // Dates are taken in UTC-7 and formatted as yyyyMMdd, the same form as today in the board
        // paths.
        val yesterday = LocalDate.now(ZoneOffset.ofHours(-7)).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
        // Each entry is (document id to username) to winnings; Bob and Cid tie at 300, and the
        // player sits last with 100.
        val scores = listOf(today to listOf("a" to "Ann" to 500, "b" to "Bob" to 300, "c" to "Cid" to 300, uid to "Lucky" to 100), yesterday to listOf("z" to "Zed" to 50))
        // The same scores go into both the leaderboard and the big-hit board, so one loop checks
        // both functions.
        for (board in listOf("leaderboards", "big_hits")) for ((day, list) in scores) for ((who, w) in list)
            Firebase.firestore.collection("$board/$day/scores").document(who.first)
                .set(mapOf("un" to who.second, "w" to w, "pic" to "avatar_1", "rnk" to 0, "mlt" to 10, "tn" to "Irish Charms", "ut" to Date()))
        // End of today in UTC-7 as epoch seconds, the value the replies give as midnightTime.
        val midnight = LocalDate.now(ZoneOffset.ofHours(-7)).atTime(23, 59, 59).toEpochSecond(ZoneOffset.ofHours(-7))
        for (topic in listOf("functions:getLeaderboard", "functions:getBigHits")) {
            // Seconds before the call, so currentTime must fall between this and the time after
            // the reply.
            val start = System.currentTimeMillis() / 1000
            val top = page.data(topic, """{"limit":2}""")
            // With limit 2 only the two highest come back, and Bob precedes Cid on the 300 tie.
            assertEquals(listOf("Ann", "Bob"), names(top))
            // The player's own entry is returned as standing even though it lies outside the
            // returned range.
            assertEquals("Lucky" to 100, top.getJSONObject("standing").let { it.getString("un") to it.getInt("w") })
            assertTrue(top.getLong("currentTime") in start..System.currentTimeMillis() / 1000)
            assertEquals(midnight, top.getLong("midnightTime"))
            // Ties on winnings page on by username.
            assertEquals(listOf("Cid", "Lucky"), names(page.data(topic, """{"limit":2,"afterScore":300,"afterUsername":"Bob"}""")))
            // dayOffset -1 reads yesterday's board, where only Zed scored.
            val past = page.data(topic, """{"dayOffset":-1}""")
            assertEquals(listOf("Zed"), names(past))
            // The player has no entry yesterday, so standing is null.
            assertTrue(past.isNull("standing"))
        }
    }

    @Test
    fun unlockables() {
        // Ten gems to spend on the unlocks below.
        seed(mapOf("g" to 10))
        val h = "functions:putPlayerUnlockables"
        // Unlocking index 1 first pads index 0 with an empty slot.
        assertEquals("""{"category":"cardBacks","index":1,"value":2,"gemValue":6}""", page.data(h, """{"category":"cardBacks","index":1}""").toString())
        assertEquals("[null,2]", page.doc("$me/progress/unlockables").getJSONArray("cardBacks").toString())
        assertEquals(4, page.doc(me) { it.optInt("g") == 4 }.getInt("g"))
        // No value configured: 1.
        assertEquals(1, page.data(h, """{"category":"cardBacks","index":0}""").getInt("value"))
        assertEquals("[1,2]", page.doc("$me/progress/unlockables").getJSONArray("cardBacks").toString())
        assertEquals(1, page.doc(me) { it.optInt("g") == 1 }.getInt("g"))

        // One gem does not pay for the room's last ticket, so the reply carries
        // failed-precondition.
        val poor = page.ask(h, """{"category":"roomLastTicket","index":0}""")
        assertEquals("Player has insufficient gems." to "failed-precondition", poor.getString("error") to poor.getString("code"))
        assertEquals("The category was not specified.", page.error(h, """{"index":0}"""))
        assertEquals("The index was not specified.", page.error(h, """{"category":"cardBacks"}"""))
        assertEquals("Could not find progression data for category `hats`.", page.error(h, """{"category":"hats","index":0}"""))
        // cardBacks has two entries, so index 2 is out of range.
        assertEquals("Progression category index `2` is out of range.", page.error(h, """{"category":"cardBacks","index":2}"""))
        // Waits so that a write from any failed call would land before checking that gems and
        // unlockables are unchanged.
        page.settle(300)
        assertEquals(1, page.doc(me).getInt("g"))
        assertTrue(page.doc("$me/progress/unlockables").isNull("roomLastTicket"))
    }

    @Test
    fun repliesWithoutPlayerOrArguments() {
        // Launched afresh without newPlayer, replacing the page set up before the test, so the
        // requests run with no player set.
        page = Page.launch()
        // Sent before the requests below so they reach a page that is initialized but has no
        // player.
        page.ask("initialize")
        val none = "Player instance is not set."
        // Some topics check their arguments before the player: a missing state, placement or
        // reward key, or an unknown pending multiplier, is reported even with no player. The topic
        // is the assertion message, so a failure names it.
        for ((topic, json, reply) in listOf(
            Triple("functions:createRounds", "not json", "Arguments are required."),
            Triple("functions:createRounds", "{}", "Arguments `quantity` and `key` are required."),
            Triple("functions:createRounds", """{"key":"irish_charms"}""", "Current player is not set"),
            Triple("functions:getPlayerMissions", "{}", none),
            Triple("functions:updatePlayerMission", """{"id":"play-1"}""", "The mission state was not specified"),
            Triple("functions:updatePlayerMission", """{"id":"play-1","state":2}""", none),
            Triple("functions:claimDailies", "{}", none),
            Triple("functions:claimHourlyBonus", "{}", none),
            Triple("functions:getRewardForPlacement", "{}", "Placement must be specified."),
            Triple("functions:showRewardedAd", """{"placement":"EarnFreeCoins"}""", none),
            Triple("functions:getPlayerRewards", "{}", none),
            Triple("functions:claimRewardMultiplier", "{}", "Reward key must be specified."),
            Triple("functions:claimRewardMultiplier", """{"key":"claimDailies"}""", "Could not find pending reward multiplier with specified name."),
            Triple("functions:getLeaderboard", "{}", none),
            Triple("functions:getBigHits", "{}", none),
            Triple("functions:putPlayerUnlockables", """{"category":"cardBacks","index":0}""", none),
        )) assertEquals(topic, reply, page.error(topic, json))
    }

    /** Writes fields into the player's document, as the server would, and lets the app hear of it. */
    private fun seed(fields: Map<String, Any>) {
        // update writes only the given fields and fails on a missing document, so the player
        // document must already exist.
        Firebase.firestore.collection("players").document(uid).update(fields)
        page.settle(100)
    }

    /** Scheduled reminders: title to (text, hours until due). */
    private fun reminders() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).scheduledAlarms.associate {
        // Each alarm's PendingIntent carries the notification in its saved intent under
        // NotificationPublisher.NOTIFICATION, and the title and text come from its extras.
        val n = shadowOf(it.operation).savedIntent.getParcelableExtra<Notification>(NotificationPublisher.NOTIFICATION)!!.extras
        // Hours until due are the trigger time minus the current elapsed realtime, divided by
        // 3,600,000 and rounded, so an alarm 47.6 hours out reads 48; alarms sharing a title
        // collapse to the last one.
        n.getCharSequence(Notification.EXTRA_TITLE).toString() to
            (n.getCharSequence(Notification.EXTRA_TEXT).toString() to ((it.triggerAtMs - SystemClock.elapsedRealtime()) / 3_600_000.0).roundToInt())
    }

    /**
     * Pairs each listed mission's id with its position.
     */
    private fun missionsOf(reply: JSONObject) = objects(reply.getJSONArray("missions")).map { it.getString("id") to it.getInt("pos") }

    /**
     * Usernames of the returned range, in reply order.
     */
    private fun names(reply: JSONObject) = objects(reply.getJSONArray("range")).map { it.getString("un") }

    /**
     * Turns a JSONArray of objects into a list, so map and filter can be used on it.
     */
    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    /**
     * Recomputed on each use in UTC-7 as yyyyMMdd, matching the date keys of both boards.
     */
    private val today get() = LocalDate.now(ZoneOffset.ofHours(-7)).format(DateTimeFormatter.BASIC_ISO_DATE)
}
