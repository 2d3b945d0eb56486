/*
 * Drives the account handlers of the page bridge under Robolectric, with PageWebView shadowing the
 * web view. Each test starts a Page and usually calls newPlayer, which leaves a player whose name
 * is luckystar7 in any case and who has 1000 coins. It seeds Firestore documents with put, sends
 * messages and reads the replies through ask, data or error, then checks the stored documents with
 * doc and dump. Handlers that finish later are awaited with settle or waitFor before anything is
 * read. `me` is resolved again on every use, so it must be read after sign-in has set a uid.
 */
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

    /**
     * validatePlayerUsername reports one code per rule. Two characters is too short and 21 is too
     * long. A "!" is an invalid character. An upper-case form of another player's name is TAKEN,
     * so the comparison ignores case.
     */
    @Test
    fun profileEditsFollowTheUsernameRules() {
        val page = Page.launch().newPlayer()
        // The other player is stored with both the typed name and its lowercase copy, the same
        // pair that updatePlayerProfile writes further down.
        page.put("players/other", mapOf("un" to "Taken_One", "unl" to "taken_one"))
        // Each call sends a fresh request, so every code comes from its own round trip.
        fun check(name: String) = page.ask("functions:validatePlayerUsername", JSONObject().put("username", name))
        assertEquals("MIN_LENGTH", check("ab").getString("code"))
        assertEquals("MAX_LENGTH", check("a".repeat(21)).getString("code"))
        assertEquals("INVALID_CHAR", check("bad!name").getString("code"))
        assertEquals("TAKEN", check("TAKEN_ONE").getString("code"))
        // The player's own name (trimmed, any case) needs no check.
        assertEquals("""{"success":false}""", check(" luckystar7 ").toString())
        // Spaces, a hyphen and a digit all pass. Unlike the own-name reply, the success flag here
        // sits under "data".
        assertTrue(check("Fresh Name-3").getJSONObject("data").getBoolean("success"))

        val saved = page.ask("functions:updatePlayerProfile", JSONObject("""{"un":"Fresh Name-3","pic":"avatar_2"}"""))
        assertTrue(saved.getJSONObject("data").getBoolean("success"))
        val player = page.doc(me)
        // The profile stores the name as given, its lowercase form and the chosen picture.
        assertEquals(listOf("Fresh Name-3", "fresh name-3", "avatar_2"), listOf(player["un"], player["unl"], player["pic"]))
    }

    @Test
    fun handlersAnswerErrorsForMissingArgumentsOrNoPlayer() {
        // No newPlayer here, so the checks that need a player fail and show in which order each
        // handler validates.
        val page = Page.launch()
        // Input that is not JSON fails before any argument is looked at. A missing username fails
        // next. Only a valid username reaches the missing-player check.
        assertEquals("Arguments are required.", page.error("functions:validatePlayerUsername", "not json"))
        assertEquals("Argument `username` is required.", page.error("functions:validatePlayerUsername"))
        assertEquals("Current player is not set", page.error("functions:validatePlayerUsername", """{"username":"abc"}"""))
        assertEquals("Arguments are required.", page.error("functions:updatePlayerProfile", "not json"))
        assertEquals("Current player is not set", page.error("functions:updatePlayerProfile"))
        // claimGift checks for an id before it checks for a player.
        assertEquals("The gift ID was not specified.", page.error("functions:claimGift"))
        // One payload carries id, balance and level, so each of these handlers gets past its own
        // argument check and stops at the player check.
        for (name in listOf("readInboxMessage", "claimGift", "invite", "setPlayerBalance", "setPlayerGemsBalance", "setPlayerLevel", "resetRewardAllowance"))
            assertEquals(name, "Player instance is not set.", page.error("functions:$name", """{"id":"x","balance":1,"level":2}"""))
        assertEquals("Provider ID must be specified.", page.error("functions:authLogin"))
        // A provider id is checked against the providers this device supports, not only for
        // presence.
        assertEquals("Provider ID apple.com is not supported on this device.", page.error("functions:authLogin", """{"providerId":"apple.com"}"""))
        assertEquals("Provider ID must be specified.", page.error("functions:authLogout"))
        // Accepting an invite has no reply; it only reports.
        page.send("invites:accept", """{"id":"x"}""")
        // Reports are pairs of level and text, and this text is prefixed with the handler name. It
        // is checked without a settle.
        assertTrue(page.activity.rollbar.items.any { it.second == "acceptInvite - Player instance is not set." })
    }

    @Test
    fun inboxInviteRewardAndGiftsAreGranted() {
        val page = Page.launch().newPlayer()
        // The message's "t" comes back as the reply's topic, and "r" is the read flag that this
        // call flips.
        page.put("$me/inbox/m1", mapOf("t" to "inviteAccepted", "r" to false))
        val read = page.data("functions:readInboxMessage", """{"id":"m1"}""")
        assertEquals("inviteAccepted", read.getString("topic"))
        // invite.rewardCoins; a rewarded video is loaded, so a multiplier is offered.
        assertEquals("""{"reward":250,"pendingMultiplierAvailable":true}""", read.getJSONObject("data").toString())

        // The expiry "et" is one hour ahead, so the claim is allowed.
        page.put("gifts/coins", mapOf("t" to "coins", "q" to 300, "et" to Timestamp(Date(System.currentTimeMillis() + 3_600_000))))
        page.put("gifts/tickets", mapOf("t" to "ticket.irish_charms", "q" to 2))
        // The gift reply repeats "t" and "q" as type and quantity.
        assertEquals("""{"type":"coins","quantity":300}""", page.data("functions:claimGift", """{"id":"coins"}""").getJSONObject("gift").toString())
        assertTrue(page.data("functions:claimGift", """{"id":"tickets"}""").getBoolean("success"))
        // Each is rewarded once.
        assertEquals("CLAIMED", page.ask("functions:claimGift", """{"id":"coins"}""").getString("code"))
        assertEquals("Message was already read.", page.error("functions:readInboxMessage", """{"id":"m1"}"""))
        // One line in the claims dump means only the first claim was recorded.
        assertEquals(1, page.dump("gifts/coins/claims").lines().size)

        // player_defaults: 1000 coins, 2 free irish_charms tickets; the invite allowance starts at 10.
        val player = page.doc(me)
        // Coins are 1000 + 250 from the invite reward + 300 from the gift = 1550. The allowance
        // goes from 10 to 9. The "ticket.irish_charms" gift adds its quantity to the free
        // irish_charms count, 2 + 2 = 4.
        assertEquals(listOf(1000L + 250 + 300, 9L, 1L, 2L + 2), listOf(player["c"], player["ira"], player["irc"], player.getJSONObject("frt")["irish_charms"]))
        assertEquals(true, page.doc("$me/inbox/m1")["r"])
    }

    @Test
    fun giftsAreNotClaimedAfterExpiry() {
        val page = Page.launch().newPlayer()
        // This gift's expiry was one minute ago.
        page.put("gifts/old", mapOf("t" to "coins", "q" to 100, "et" to Timestamp(Date(System.currentTimeMillis() - 60_000))))
        assertEquals("EXPIRED", page.ask("functions:claimGift", """{"id":"old"}""").getString("code"))
        // A gift of a type the app can't grant is not used up by the attempt.
        page.put("gifts/gems", mapOf("t" to "gems", "q" to 5))
        // Both attempts give UNSUPPORTED_TYPE and never CLAIMED, so a failed grant records no
        // claim.
        repeat(2) { assertEquals("UNSUPPORTED_TYPE", page.ask("functions:claimGift", """{"id":"gems"}""").getString("code")) }
        assertEquals("Message ID must be specified.", page.error("functions:readInboxMessage", "{}"))
        // Coins stay at the starting 1000, so neither failed gift paid anything.
        assertEquals(1000L, page.doc(me)["c"])
    }

    @Test
    fun inviteSharesALinkAndAcceptRecordsTheRecipientOnce() {
        val page = Page.launch().newPlayer()
        // The invite is sent without waiting, because the reply only comes after the share sheet
        // returns.
        page.send("functions:invite", """{"link":"https://example.com/i","uri_prefix":"https://snw.page.link","title":"Join me","method":"sms"}""")
        // Waits for the share chooser, which is started for a result.
        page.settle(Long.MAX_VALUE) { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(page.activity).peekNextStartedActivityForResult().intent
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is the title, a space, then a link under the uri_prefix host with a
        // generated path, not the raw link.
        assertTrue(text, text.matches(Regex("Join me https://snw\\.page\\.link/\\S+")))
        // Returning RESULT_OK from the share sheet lets the invite reply finish with send true.
        page.result(Activity.RESULT_OK, JSONObject())
        assertEquals("""{"success":true,"send":true}""", page.waitFor("functions:invite").getJSONObject("data").toString())
        val invites = Firebase.firestore.collection("invites").get().result.documents
        assertEquals(1, invites.size)
        // The invite document's "sdr" references the sending player.
        assertEquals(me, (invites[0].data!!["sdr"] as DocumentReference).path)
        assertEquals("Link must be specified.", page.error("functions:invite", "{}"))
        // With the link present, a missing uri_prefix is the next argument rejected.
        assertEquals("URI prefix must be specified.", page.error("functions:invite", """{"link":"https://example.com/i"}"""))

        // Waits until any report contains the text, since accept answers nothing to the page.
        val reported = { text: String -> page.settle(Long.MAX_VALUE) { page.activity.rollbar.items.any { text in it.second } } }
        page.send("invites:accept", """{"id":"${invites[0].id}"}""")
        // Accepting one's own invite is only reported, and no recipient is recorded, as the empty
        // list below confirms.
        reported("Invite sender is the recipient.")
        // An invite from another player, with "cnt" at 0.
        page.put("invites/friend", mapOf("sdr" to Firebase.firestore.collection("players").document("friend"), "cnt" to 0))
        page.send("invites:accept", """{"id":"friend"}""")
        page.settle(Long.MAX_VALUE) { recipients("friend").isNotEmpty() }
        page.send("invites:accept", """{"id":"friend"}""")
        // A repeat accept is reported, and the recipient list still holds one entry.
        reported("Player has already accepted invite.")
        assertEquals(0, recipients(invites[0].id).size)
        assertEquals(listOf(me), recipients("friend").map { (it["p"] as DocumentReference).path })
    }

    @Test
    fun signInLinksAccountsAndSignOutUnlinks() {
        val page = Page.launch().newPlayer()
        page.send("functions:authLogin", """{"providerId":"google.com"}""")
        // The provider result supplies id, token, email and both names.
        page.result(Activity.RESULT_OK, JSONObject("""{"id":"g-7","token":"gtok","email":"ann@example.com","first_name":"Ann","last_name":"Lee"}"""))
        assertEquals("""{"success":true,"providerId":"google.com"}""", page.waitFor("functions:authLogin").getJSONObject("data").toString())
        page.send("functions:authLogin", """{"providerId":"facebook.com","permissions":["email"]}""")
        // This provider's result has no email.
        page.result(Activity.RESULT_OK, JSONObject("""{"token":"ftok","id":"f-7","first_name":"Ann","last_name":"Lee"}"""))
        assertEquals("""{"success":true,"providerId":"facebook.com"}""", page.waitFor("functions:authLogin").getJSONObject("data").toString())
        page.send("functions:authLogout", """{"providerId":"google.com"}""")
        assertEquals("""{"success":true,"providerId":"google.com"}""", page.waitFor("functions:authLogout").getJSONObject("data").toString())

        // optBoolean defaults to true, so the wait ends only once "lnk" is stored as false after
        // sign-out.
        val google = page.doc("$me/auth/google.com") { !it.optBoolean("lnk", true) }
        // The document keeps the provider id as "uid", joins the first and last names with a space
        // as "dn", and unlinks on logout without deleting itself.
        assertEquals(listOf("g-7", false, "Ann Lee", "ann@example.com"), listOf(google["uid"], google["lnk"], google["dn"], google["eml"]))
        val facebook = page.doc("$me/auth/facebook.com")
        // With no email in the result, no "eml" field is written.
        assertEquals(listOf("f-7", true, "Ann Lee", false), listOf(facebook["uid"], facebook["lnk"], facebook["dn"], facebook.has("eml")))
        // Each login logs a "login" analytics event carrying its provider id, in order.
        assertEquals(listOf("google.com", "facebook.com"),
            Firebase.analytics.events.filter { it.first == "login" }.takeLast(2).map { it.second!!.getString("providerId") })

        page.send("functions:authLogin", """{"providerId":"facebook.com"}""")
        page.result(Activity.RESULT_CANCELED, JSONObject())
        // A cancelled result ends in an error string: the provider id followed by the exception's
        // text.
        assertEquals("Could not login facebook.com - java.lang.Exception: User cancelled login", page.waitFor("functions:authLogin").getString("error"))
    }

    @Test
    fun resetAccountClearsServerAndLocalDataAndReloads() {
        val page = Page.launch().newPlayer()
        // Puts one key into the locally stored game data, so there is something for the reset to
        // clear.
        page.send("storage:update", """{"music":false}""")
        val prefs = page.activity.getPreferences(Context.MODE_PRIVATE)
        prefs.edit().putInt("ftuPlays", 1).commit()
        val notifications = page.activity.getSystemService(NotificationManager::class.java)!!
        // Posts a notification under id 7 so the reset can be seen removing it.
        notifications.notify(7, Notification.Builder(page.activity, "reminders").setContentTitle("Coins").build())
        assertEquals(1, page.activity.gameData.getAll().size())

        page.send("functions:resetAccount")
        // The reset ends by reloading the page, and the test waits for that reload.
        page.settle(Long.MAX_VALUE) { "reload" in page.loads }
        // The player document is left with no fields.
        assertEquals(0, page.doc(me).length())
        assertEquals(0, page.activity.gameData.getAll().size())
        assertFalse(prefs.contains("ftuPlays"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun requestAppTrackingUpdatesConsent() {
        val page = Page.launch()
        // Consent settled by an earlier initialize in this JVM would hide a request that does nothing.
        ConsentManager::class.java.getDeclaredField("status").apply { isAccessible = true }.set(null, ConsentManager.Status.Unknown)
        // The reply is only a success flag. The effect is seen in the consent status, which moves
        // from Unknown to NotRequired.
        assertEquals("""{"success":true}""", page.data("functions:requestAppTracking").toString())
        assertEquals(ConsentManager.Status.NotRequired, ConsentManager.getStatus())
    }

    @Test
    fun adminSetsBalancesLevelAndRewardAllowances() {
        val page = Page.launch().newPlayer()
        // Prior allowances of 0.0 and 0.5 show that the reset replaces them instead of adding to
        // them.
        page.put("$me/rewards/EarnFreeCoins", mapOf("cnt" to 2, "alw" to 0.0))
        page.put("$me/rewards/EarnFreeTicket", mapOf("cnt" to 1, "alw" to 0.5))
        for ((topic, json) in listOf("setPlayerBalance" to """{"balance":5000}""", "setPlayerGemsBalance" to """{"balance":42}""", "resetRewardAllowance" to "{}"))
            assertEquals(topic, """{"success":true}""", page.data("functions:$topic", json).toString())
        // setPlayerLevel answers by reloading the page, not with a reply.
        page.send("functions:setPlayerLevel", """{"level":3}""")
        page.settle(Long.MAX_VALUE) { "reload" in page.loads }
        assertTrue("reload" in page.loads)

        // level_progression.xpDelta: level 3 starts at 20 + 40 XP; reward_progression rates 5.0 and 2.0.
        val player = page.doc(me)
        // Coins and gems take the sent balances as they are. XP is set to the 60 needed for level
        // 3.
        assertEquals(listOf(5000L, 42L, 60L), listOf(player["c"], player["g"], player["xp"]))
        assertEquals(5.0, page.doc("$me/rewards/EarnFreeCoins")["alw"])
        assertEquals(2.0, page.doc("$me/rewards/EarnFreeTicket")["alw"])

        assertEquals("Arguments `balance` is required.", page.error("functions:setPlayerBalance", "{}"))
        // A non-numeric balance gets the same message as a missing one.
        assertEquals("Arguments `balance` is required.", page.error("functions:setPlayerGemsBalance", """{"balance":"many"}"""))
        // A level of 255 is refused with the missing-argument message.
        assertEquals("Arguments `level` is required.", page.error("functions:setPlayerLevel", """{"level":255}"""))
    }

    /**
     * Before any sign-in the uid is null, and the template would produce "players/null".
     */
    private val me get() = "players/${Firebase.auth.uid}"

    /**
     * Reads the Task result at once, so callers must settle first or the task may not be complete.
     */
    private fun recipients(invite: String) = Firebase.firestore.collection("invites/$invite/recipients").get().result.documents.map { it.data!! }
}
