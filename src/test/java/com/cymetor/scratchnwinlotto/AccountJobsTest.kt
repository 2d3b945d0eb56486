package com.cymetor.scratchnwinlotto

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.appodeal.consent.ConsentManager
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.analytics.analytics
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.firestore
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 14, 16-21: profile edits, inbox and gifts, invites, sign-in, account reset, consent, admin. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class AccountJobsTest {

    @Test
    fun profileEditsFollowTheUsernameRules() {
        val page = newPlayer()
        save("players/other", mapOf("un" to "Taken_One", "unl" to "taken_one"))
        fun check(name: String) = page.ask("functions:validatePlayerUsername", JSONObject().put("username", name))
        assertEquals("MIN_LENGTH", check("ab").getString("code"))
        assertEquals("MAX_LENGTH", check("a".repeat(21)).getString("code"))
        assertEquals("INVALID_CHAR", check("bad!name").getString("code"))
        assertEquals("TAKEN", check("TAKEN_ONE").getString("code"))
        // The player's own name (trimmed, any case) needs no check.
        assertEquals("""{"success":false}""", check(" luckystar7 ").toString())
        for (name in listOf("abc", "Fresh Name-3", "b".repeat(20)))
            assertTrue(name, check(name).getJSONObject("data").getBoolean("success"))

        val saved = page.ask("functions:updatePlayerProfile", JSONObject("""{"un":"Fresh Name-3","pic":"avatar_2"}"""))
        assertTrue(saved.getJSONObject("data").getBoolean("success"))
        val player = doc("players/$uid")!!
        assertEquals(listOf("Fresh Name-3", "fresh name-3", "avatar_2"), listOf(player["un"], player["unl"], player["pic"]))
    }

    @Test
    fun handlersAnswerErrorsForMissingArgumentsOrNoPlayer() {
        val page = Page.launch()
        fun error(topic: String, json: String = "{}") = page.ask(topic, json).getString("error")
        assertEquals("Arguments are required.", error("functions:validatePlayerUsername", "not json"))
        assertEquals("Argument `username` is required.", error("functions:validatePlayerUsername"))
        assertEquals("Current player is not set", error("functions:validatePlayerUsername", """{"username":"abc"}"""))
        assertEquals("Arguments are required.", error("functions:updatePlayerProfile", "not json"))
        assertEquals("Current player is not set", error("functions:updatePlayerProfile"))
        assertEquals("The gift ID was not specified.", error("functions:claimGift"))
        for (name in listOf("readInboxMessage", "claimGift", "invite", "setPlayerBalance", "setPlayerGemsBalance", "setPlayerLevel", "resetRewardAllowance"))
            assertEquals(name, "Player instance is not set.", error("functions:$name", """{"id":"x","balance":1,"level":2}"""))
        assertEquals("Provider ID must be specified.", error("functions:authLogin"))
        assertEquals("Provider ID apple.com is not supported on this device.", error("functions:authLogin", """{"providerId":"apple.com"}"""))
        assertEquals("Provider ID must be specified.", error("functions:authLogout"))
        // Accepting an invite has no reply; it only reports.
        page.send("invites:accept", """{"id":"x"}""")
        assertTrue(page.activity.rollbar.items.any { it.second == "acceptInvite - Player instance is not set." })
    }

    @Test
    fun inboxInviteRewardAndGiftsAreGranted() {
        val page = newPlayer()
        val me = "players/$uid"
        save("$me/inbox/m1", mapOf("t" to "inviteAccepted", "r" to false))
        val read = page.ask("functions:readInboxMessage", """{"id":"m1"}""").getJSONObject("data")
        assertEquals("inviteAccepted", read.getString("topic"))
        // invite.rewardCoins; a rewarded video is loaded, so a multiplier is offered.
        assertEquals("""{"reward":250,"pendingMultiplierAvailable":true}""", read.getJSONObject("data").toString())

        save("gifts/coins", mapOf("t" to "coins", "q" to 300, "et" to Timestamp(Date(System.currentTimeMillis() + 3_600_000))))
        save("gifts/tickets", mapOf("t" to "ticket.irish_charms", "q" to 2))
        assertEquals("""{"type":"coins","quantity":300}""", page.ask("functions:claimGift", """{"id":"coins"}""").getJSONObject("data").getJSONObject("gift").toString())
        assertTrue(page.ask("functions:claimGift", """{"id":"tickets"}""").getJSONObject("data").getBoolean("success"))

        // player_defaults: 1000 coins, 2 free irish_charms tickets; the invite allowance starts at 10.
        val player = doc(me)!!
        assertEquals(listOf(1000L + 250 + 300, 9L, 1L, 2L + 2), listOf(player["c"], player["ira"], player["irc"], (player["frt"] as Map<*, *>)["irish_charms"]))
        assertEquals(true, doc("$me/inbox/m1")!!["r"])
    }

    @Test
    fun giftsAndMessagesAreRewardedOnceAndNotAfterExpiry() {
        val page = newPlayer()
        save("gifts/old", mapOf("t" to "coins", "q" to 100, "et" to Timestamp(Date(System.currentTimeMillis() - 60_000))))
        save("gifts/g", mapOf("t" to "coins", "q" to 100))
        assertEquals("EXPIRED", page.ask("functions:claimGift", """{"id":"old"}""").getString("code"))
        assertTrue(page.ask("functions:claimGift", """{"id":"g"}""").getJSONObject("data").getBoolean("success"))
        assertEquals("CLAIMED", page.ask("functions:claimGift", """{"id":"g"}""").getString("code"))
        assertEquals(1, Firebase.firestore.collection("gifts/g/claims").get().result.documents.size)
        assertEquals(0, Firebase.firestore.collection("gifts/old/claims").get().result.documents.size)

        save("players/$uid/inbox/m1", mapOf("t" to "inviteAccepted", "r" to false))
        page.ask("functions:readInboxMessage", """{"id":"m1"}""")
        assertEquals("Message was already read.", page.ask("functions:readInboxMessage", """{"id":"m1"}""").getString("error"))
        assertEquals("Message ID must be specified.", page.ask("functions:readInboxMessage", "{}").getString("error"))
        assertEquals(1000L + 100 + 250, doc("players/$uid")!!["c"])
    }

    @Test
    fun inviteSharesALinkAndAcceptRecordsTheRecipientOnce() {
        val page = newPlayer()
        page.send("functions:invite", """{"link":"https://example.com/i","uri_prefix":"https://snw.page.link","title":"Join me","method":"sms"}""")
        page.settle(Long.MAX_VALUE) { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(page.activity).peekNextStartedActivityForResult().intent
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.matches(Regex("Join me https://snw\\.page\\.link/\\S+")))
        page.result(Activity.RESULT_OK, JSONObject())
        assertEquals("""{"success":true,"send":true}""", page.waitFor("functions:invite").getJSONObject("data").toString())
        val invites = Firebase.firestore.collection("invites").get().result.documents
        assertEquals(1, invites.size)
        assertEquals("players/$uid", (invites[0].data!!["sdr"] as DocumentReference).path)
        assertEquals("Link must be specified.", page.ask("functions:invite", "{}").getString("error"))
        assertEquals("URI prefix must be specified.", page.ask("functions:invite", """{"link":"https://example.com/i"}""").getString("error"))

        val reported = { text: String -> page.settle(Long.MAX_VALUE) { page.activity.rollbar.items.any { text in it.second } } }
        page.send("invites:accept", """{"id":"${invites[0].id}"}""")
        reported("Invite sender is the recipient.")
        save("invites/friend", mapOf("sdr" to Firebase.firestore.collection("players").document("friend"), "cnt" to 0))
        page.send("invites:accept", """{"id":"friend"}""")
        page.settle(Long.MAX_VALUE) { recipients("friend").isNotEmpty() }
        page.send("invites:accept", """{"id":"friend"}""")
        reported("Player has already accepted invite.")
        assertEquals(0, recipients(invites[0].id).size)
        assertEquals(listOf("players/$uid"), recipients("friend").map { (it["p"] as DocumentReference).path })
    }

    @Test
    fun signInLinksAccountsAndSignOutUnlinks() {
        val page = newPlayer()
        page.send("functions:authLogin", """{"providerId":"google.com"}""")
        page.result(Activity.RESULT_OK, JSONObject("""{"id":"g-7","token":"gtok","email":"ann@example.com","first_name":"Ann","last_name":"Lee"}"""))
        assertEquals("""{"success":true,"providerId":"google.com"}""", page.waitFor("functions:authLogin").getJSONObject("data").toString())
        page.send("functions:authLogin", """{"providerId":"facebook.com","permissions":["email"]}""")
        page.result(Activity.RESULT_OK, JSONObject("""{"token":"ftok","id":"f-7","first_name":"Ann","last_name":"Lee"}"""))
        assertEquals("""{"success":true,"providerId":"facebook.com"}""", page.waitFor("functions:authLogin").getJSONObject("data").toString())
        page.send("functions:authLogout", """{"providerId":"google.com"}""")
        assertEquals("""{"success":true,"providerId":"google.com"}""", page.waitFor("functions:authLogout").getJSONObject("data").toString())

        page.expect(mapOf("uid" to "gtok", "lnk" to false)) { doc("players/$uid/auth/google.com") }
        assertEquals(mapOf("uid" to "ftok", "lnk" to true), doc("players/$uid/auth/facebook.com"))
        assertEquals(listOf("google.com", "facebook.com"),
            Firebase.analytics.events.filter { it.first == "login" }.takeLast(2).map { it.second!!.getString("providerId") })

        page.send("functions:authLogin", """{"providerId":"facebook.com"}""")
        page.result(Activity.RESULT_CANCELED, JSONObject())
        assertEquals("Could not login facebook.com - java.lang.Exception: User cancelled login", page.waitFor("functions:authLogin").getString("error"))
    }

    @Test
    fun resetAccountClearsServerAndLocalDataAndReloads() {
        val page = newPlayer()
        page.send("storage:update", """{"music":false}""")
        val prefs = page.activity.getPreferences(Context.MODE_PRIVATE)
        prefs.edit().putInt("ftuPlays", 1).commit()
        val notifications = page.activity.getSystemService(NotificationManager::class.java)!!
        notifications.notify(7, Notification.Builder(page.activity, "reminders").setContentTitle("Coins").build())
        assertEquals(1, page.activity.gameData.getAll().size())

        page.send("functions:resetAccount")
        page.expect(true) { "reload" in page.loads }
        assertNull(doc("players/$uid"))
        assertEquals(0, page.activity.gameData.getAll().size())
        assertFalse(prefs.contains("ftuPlays"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun requestAppTrackingUpdatesConsent() {
        val page = Page.launch()
        assertEquals("""{"success":true}""", page.ask("functions:requestAppTracking").getJSONObject("data").toString())
        assertEquals(ConsentManager.Status.NotRequired, ConsentManager.getStatus())
    }

    @Test
    fun adminSetsBalancesLevelAndRewardAllowances() {
        val page = newPlayer()
        save("players/$uid/rewards/EarnFreeCoins", mapOf("cnt" to 2, "alw" to 0.0))
        save("players/$uid/rewards/EarnFreeTicket", mapOf("cnt" to 1, "alw" to 0.5))
        for ((topic, json) in listOf("setPlayerBalance" to """{"balance":5000}""", "setPlayerGemsBalance" to """{"balance":42}""", "resetRewardAllowance" to "{}"))
            assertEquals(topic, """{"success":true}""", page.ask("functions:$topic", json).getJSONObject("data").toString())
        page.send("functions:setPlayerLevel", """{"level":3}""")
        page.expect(true) { "reload" in page.loads }

        // level_progression.xpDelta: level 3 starts at 20 + 40 XP; reward_progression rates 5.0 and 2.0.
        val player = doc("players/$uid")!!
        assertEquals(listOf(5000L, 42L, 60L), listOf(player["c"], player["g"], player["xp"]))
        assertEquals(5.0, doc("players/$uid/rewards/EarnFreeCoins")!!["alw"])
        assertEquals(2.0, doc("players/$uid/rewards/EarnFreeTicket")!!["alw"])

        assertEquals("Arguments `balance` is required.", page.ask("functions:setPlayerBalance", "{}").getString("error"))
        assertEquals("Arguments `balance` is required.", page.ask("functions:setPlayerGemsBalance", """{"balance":"many"}""").getString("error"))
        assertEquals("Arguments `level` is required.", page.ask("functions:setPlayerLevel", """{"level":255}""").getString("error"))
    }

    private val uid get() = Firebase.auth.uid!!

    private fun newPlayer(): Page {
        val page = Page.launch()
        page.ask("initialize")
        page.answer("player:generateUsername", "LuckyStar7")
        page.answer("player:generatePhoto", "avatar_1")
        page.ask("functions:getPlayerProfile", """{"clientCommitHash":"local"}""")
        return page
    }

    private fun ref(path: String) = Firebase.firestore.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))

    private fun save(path: String, data: Map<String, Any>) = ref(path).set(data)

    private fun doc(path: String) = ref(path).get().result.data

    private fun recipients(invite: String) = Firebase.firestore.collection("invites/$invite/recipients").get().result.documents.map { it.data!! }

    /** Sends the page's message and takes the app's reply under the same topic. */
    private fun Page.ask(topic: String, json: Any = "{}"): JSONObject {
        send(topic, json.toString())
        return waitFor(topic)
    }

    /** Lets the app work until actual() gives expected (10 s at most), then asserts it. */
    private fun Page.expect(expected: Any?, actual: () -> Any?) {
        settle(Long.MAX_VALUE) { actual() == expected }
        assertEquals(expected, actual())
    }
}
