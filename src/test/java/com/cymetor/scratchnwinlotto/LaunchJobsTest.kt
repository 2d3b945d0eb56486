// Jobs 1-6 and 25-29: app start, texture check, initialize, game ready, game data storage, player
// profile, pushes/taps/links, local notifications, pause and resume, popup links, view binding.
package com.cymetor.scratchnwinlotto

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Outline
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.cymetor.scratchnwinlotto.databinding.ActivityMainBinding
import com.cymetor.scratchnwinlotto.types.BigHitFeed
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.database.database
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.JsonParser
import com.onesignal.OneSignal
import com.rollbar.api.payload.data.Level
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class LaunchJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The address the started game is loaded from. URL.readText fetches it to compare the served
     * file with the cache.
     */
    private val game = "http://localhost:9000/index.html"

    /**
     * Remote config values are JSON text, parsed here for field access.
     */
    private fun config(key: String) = JSONObject(Firebase.remoteConfig.getString(key))

    // The local server's first start in a JVM can take longer than one settle.
    private fun Page.until(done: () -> Boolean) {
        // Settles up to six times, and only while the condition is still false, then asserts it.
        repeat(6) { if (!done()) settle(Long.MAX_VALUE, done) }
        assertTrue(done())
    }

    @Test
    fun startLoadsTheDefaultGameAfterTheTextureCheckAndGameReadyShowsIt() {
        val page = Page.launch()
        val a = page.activity
        // Before the texture report, only the inline splash page has loaded, and the web view
        // stays hidden.
        assertEquals(listOf("data:text/html"), page.loads)
        assertEquals(View.INVISIBLE, a.webView.visibility)
        assertEquals(View.VISIBLE, a.splashGroup.visibility)

        page.send("supportsCompressedTextures", """{"astc":false}""")
        page.until { page.loads.size > 1 }
        assertEquals(listOf("data:text/html", game), page.loads)
        // The game served matches the stub host's default index, so the downloaded set is the one
        // being served.
        assertEquals(File("stubs/asset-host/default/index.html").readText(), URL(game).readText())
        val cache = a.filesDir.resolve("default")
        assertEquals("default-1", JSONObject(cache.resolve("manifest.json").readText()).getString("hash"))
        assertTrue(cache.resolve("click.wav").isFile)

        // The asset set is chosen once: a later report changes nothing.
        page.send("supportsCompressedTextures", """{"astc":true}""")
        page.settle()
        // A second texture report neither loads again nor creates an astc cache.
        assertEquals(2, page.loads.size)
        assertFalse(a.filesDir.resolve("astc").exists())

        page.send("gameReady")
        page.settle()
        // gameReady shows the web view at full opacity and hides the splash.
        assertEquals(View.VISIBLE, a.webView.visibility)
        assertEquals(1f, a.webView.alpha)
        assertEquals(View.INVISIBLE, a.splashGroup.visibility)
        val bar = a.findViewById<View>(R.id.loadingBarFill)!!
        // The fill's outline rectangle reaching its full width means the loading bar is drawn as
        // complete.
        val clip = Rect().also { Outline().apply { bar.outlineProvider.getOutline(bar, this) }.getRect(it) }
        assertTrue(bar.width > 0)
        assertEquals(bar.width, clip.right)

        // The screen made again serves the game again: the first one let go of its port.
        page.restart()
        page.send("supportsCompressedTextures", """{"astc":false}""")
        page.until { page.loads.size > 3 }
        assertEquals(listOf("data:text/html", game, "data:text/html", game), page.loads)
    }

    @Test
    fun offlineStartShowsNoConnectionAndRetryLoadsTheAstcGame() {
        val page = Page.launch()
        // The network is off before the texture report, so the asset fetch cannot start.
        page.network(false)
        page.send("supportsCompressedTextures", """{"astc":true}""")
        page.until { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("No Connection", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Please check your internet connection.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(listOf("data:text/html"), page.loads)
        // Besides the dialog, a warning is reported and nothing beyond the splash page loads.
        assertTrue(Level.WARNING to "No active network" in page.activity.rollbar.items)

        page.network(true)
        // Retry, with the network back, dismisses the dialog and loads the game.
        page.press("Retry")
        page.until { page.loads.size > 1 }
        assertFalse(dialog.isShowing)
        assertEquals(listOf("data:text/html", game), page.loads)
        // The astc set comes from the bundled archive (astc-1; the host has astc-2), unpacked into the cache.
        val cache = page.activity.filesDir.resolve("astc")
        assertEquals("astc-1", JSONObject(cache.resolve("manifest.json").readText()).getString("hash"))
        assertEquals(cache.resolve("index.html").readText(), URL(game).readText())
        // Choosing astc means the default set is never created.
        assertFalse(page.activity.filesDir.resolve("default").exists())
    }

    @Test
    fun initializeRepliesWithConfigStoredGameDataAndWindowSize() {
        val page = Page.launch()
        page.send("storage:update", """{"sound":false,"best":{"score":12},"name":"Lucky"}""")
        // A second update replaces "name" and adds "tmp", which is then deleted. Updates merge
        // top-level keys.
        page.send("storage:update", """{"name":"Star","tmp":1}""")
        page.send("storage:delete", """{"key":"tmp"}""")
        // A delete without "key" is only reported as a warning.
        page.send("storage:delete", "{}")
        assertTrue(page.activity.rollbar.items.any { it.first == Level.WARNING && "key" in it.second })

        // After a restart the merged data is still there, so storage outlives the activity.
        page.restart()
        page.send("initialize")
        page.waitFor("initialize")
        val reply = JsonParser.parseString(page.messages.last { it.first == "initialize" }.second).asJsonObject
        assertEquals(JsonParser.parseString("""{"sound":false,"best":{"score":12},"name":"Star"}"""), reply["gameData"])
        val remote = reply["remoteConfig"].asJsonObject
        val defaults = Firebase.remoteConfig.all
        assertEquals(defaults.keys, remote.keySet())
        // Every remote config key comes back with its value parsed as JSON, not as a string.
        defaults.forEach { (k, v) -> assertEquals(k, JsonParser.parseString(v.asString()), remote[k]) }
        assertEquals(JsonParser.parseString("""{"id":"${app.packageName}","version":"1.7.2.1"}"""), reply["bundle"])
        assertEquals("1.7.2.1", reply["wrapperVersion"].asString)
        assertEquals("64", reply["wrapperBuild"].asString)
        val bounds = page.activity.windowManager.currentWindowMetrics.bounds
        assertEquals(JsonParser.parseString("""{"width":${bounds.width()},"height":${bounds.height()}}"""), reply["window"].asJsonObject["frame"])
        // With no pending link or push, both fields are JSON null.
        assertTrue(reply["deepLink"].isJsonNull)
        assertTrue(reply["messaging"].isJsonNull)
        // A signed-in user exists once initialize has run.
        assertNotNull(Firebase.auth.uid)
    }

    @Test
    fun pushesAndLinksWaitForInitializeThenGoStraightToThePage() {
        val page = Page.launch()
        // A push and a link that arrive before initialize are held, and no message is sent yet.
        page.push(mapOf("giftId" to "g1"))
        page.link("https://snw.example/gift/g1")
        assertTrue(page.messages.none { it.first == "messaging:userInfo" || it.first == "link:open" })

        page.send("initialize")
        val init = page.waitFor("initialize")
        assertEquals("https://snw.example/gift/g1", init.getJSONObject("deepLink").getString("link"))
        assertEquals("g1", init.getJSONObject("messaging").getString("giftId"))
        // A second initialize has nothing pending, so held items are delivered only once.
        page.send("initialize")
        val again = page.waitFor("initialize")
        assertTrue(again.isNull("deepLink") && again.isNull("messaging"))

        page.push(mapOf("inbox" to "m2"))
        assertEquals("m2", page.waitFor("messaging:userInfo").getString("inbox"))
        // Typed extras reach the page with their types.
        page.controller.newIntent(Intent("CloudMessagingData").putExtra("n", 3).putExtra("on", true).putExtra("x", 1.5))
        val typed = page.waitFor("messaging:userInfo")
        assertEquals(listOf(3, true, 1.5), listOf(typed.get("n"), typed.get("on"), typed.get("x")))
        page.link("https://snw.example/invite/i3")
        assertEquals("https://snw.example/invite/i3", page.waitFor("link:open").getString("link"))
        // A OneSignal tap with a deepLink field is sent as link:open.
        page.oneSignalTap(JSONObject().put("deepLink", "open_ticket/lucky_picks"))
        assertEquals("open_ticket/lucky_picks", page.waitFor("link:open").getString("link"))
    }

    @Test
    fun newPlayerIsCreatedFromThePageAndLoadedAgainOnRestart() {
        val page = Page.launch()
        // No signed-in user before initialize: the request fails and nothing is sent.
        val e = assertThrows(Exception::class.java) { page.send("functions:getPlayerProfile") }
        assertEquals("Could not retrieve player", e.message)

        page.send("initialize")
        page.waitFor("initialize")
        // The first answer is not accepted, so the app asks for a username a second time, as the
        // request count below shows.
        page.answer("player:generateUsername", "no!")
        page.answer("player:generateUsername", "LuckyStar7")
        page.answer("player:generatePhoto", "avatar_1")
        // The commit hash sent here is stored as "cch", and the app version as "wv".
        page.send("functions:getPlayerProfile", """{"clientCommitHash":"local"}""")
        val player = page.waitFor("functions:getPlayerProfile").getJSONObject("data")
        val uid = Firebase.auth.uid!!
        val defaults = config("player_defaults")
        assertEquals(uid, player.getString("id"))
        assertEquals("LuckyStar7", player.getString("un"))
        assertEquals("avatar_1", player.getString("pic"))
        assertEquals(defaults.getInt("coins"), player.getInt("c"))
        assertEquals(defaults.getJSONObject("freeRoomTickets").toString(), player.getJSONObject("frt").toString())
        assertTrue(player.getBoolean("ftu"))
        assertEquals(2, page.messages.count { it.first == "player:generateUsername" })
        // The dump is the path, a space, then the JSON, hence substringAfter.
        val stored = JSONObject(page.dump("players/$uid").substringAfter(' '))
        assertEquals("luckystar7", stored.getString("unl"))
        assertEquals("avatar_1", stored.getString("pic"))
        assertEquals("local", stored.getString("cch"))
        assertEquals("1.7.2.1", stored.getString("wv"))

        page.restart()
        page.send("initialize")
        page.waitFor("initialize")
        page.send("functions:getPlayerProfile", "{}")
        val loaded = page.waitFor("functions:getPlayerProfile").getJSONObject("data")
        assertEquals(uid, loaded.getString("id"))
        assertEquals("LuckyStar7", loaded.getString("un"))
        // The restart loads the stored player, so no new username is requested.
        assertEquals(2, page.messages.count { it.first == "player:generateUsername" })
    }

    @Test
    fun dailyBonusReminderIsScheduledPostedAndOpensThePage() {
        val page = Page.launch()
        page.newPlayer()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // An alarm set between t0 and now for delay ms from then.
        fun assertAlarmIn(delay: Long, t0: Long) =
            assertTrue(alarms.scheduledAlarms.last().triggerAtMs - delay in t0..SystemClock.elapsedRealtime())
        val t0 = SystemClock.elapsedRealtime()
        page.send("functions:claimDailies")
        page.waitFor("functions:claimDailies")
        page.settle()
        assertEquals(1, alarms.scheduledAlarms.size)
        assertAlarmIn(24 * 3600_000L, t0)
        val days = config("daily_coins").getJSONArray("days")

        page.fireAlarms()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // After a claim, the reminder shows the next day's coins (index 1).
        assertEquals("Your daily bonus of ${days.getJSONObject(1).getInt("coins")} coins is ready!",
            posted.extras.getCharSequence("android.title").toString())
        assertEquals("Click to collect.", posted.extras.getCharSequence("android.text").toString())
        page.tap()
        // Tapping the notification sends messaging:userInfo with the source dailyCoins.
        assertEquals("dailyCoins", page.waitFor("messaging:userInfo").getString("source"))

        val t1 = SystemClock.elapsedRealtime()
        page.send("functions:claimHourlyBonus")
        page.waitFor("functions:claimHourlyBonus")
        page.settle()
        // The hourly reminder is due after the configured period, in hours.
        assertAlarmIn(config("hourly_coins").getInt("period") * 3600_000L, t1)
    }

    @Test
    fun pauseAndResumeHandAudioHistoryFeedAndReload() {
        val page = Page.launch()
        page.send("supportsCompressedTextures", """{"astc":false}""")
        page.until { page.loads.size > 1 }
        page.newPlayer()
        val uid = Firebase.auth.uid!!
        page.send("functions:claimDailies")
        page.waitFor("functions:claimDailies")
        page.send("feed:updateBigHitFeedListener", """{"observe":true}""")
        page.send("native:playAudio", """{"file":"click.wav","loop":true}""")
        val music = page.players().getValue("click.wav")
        assertTrue(music.isPlaying)

        // Pausing pauses the music and pushes state out.
        page.pause()
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music).state)
        val day1 = config("daily_coins").getJSONArray("days").getJSONObject(0).getInt("coins")
        // The OneSignal "coins" tag is the default coins plus the day-one bonus.
        assertEquals("${config("player_defaults").getInt("coins") + day1}", OneSignal.User.tags["coins"])
        val history = Regex("CD-0,c,(\\d+),(\\d+),[0-9a-f]+;").find(page.dump("players/$uid/history"))!!
        // In the history entry, the gap between the two numbers equals the day-one bonus.
        assertEquals(day1, history.groupValues[2].toInt() - history.groupValues[1].toInt())
        // A feed entry written while paused must not reach the page.
        Firebase.database.reference.child("bigHitFeed").push()
            .setValue(BigHitFeed("p2", "Ace", "avatar_2", "Irish Charms", 5000, 1.7e9))
        page.send("gameReady")
        page.settle()
        assertTrue(page.messages.none { it.first == "feed:bigHitFeedChildAdded" })
        // Even gameReady while paused sends no feed item and triggers no reload.
        assertFalse("reload" in page.loads)

        // Resuming restarts the music, reloads the page and then delivers the held feed entry.
        page.resume()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music).state)
        assertEquals("reload", page.loads.last())
        val feed = page.waitFor("feed:bigHitFeedChildAdded").getJSONObject("data")
        assertEquals("Ace", feed.getString("un"))
        assertEquals(5000, feed.getInt("w"))
    }

    @Test
    fun linksThatOpenAWindowLeaveTheApp() {
        val page = Page.launch()
        // A plain link opens in a browsable VIEW intent outside the app.
        val plain = page.popup("https://snw.example/terms")!!
        assertEquals(Intent.ACTION_VIEW, plain.action)
        assertEquals("https://snw.example/terms", plain.dataString)
        assertTrue(plain.hasCategory(Intent.CATEGORY_BROWSABLE))
        val fb = "fb://page/42?fallback=https://facebook.example/snw"
        // Without the app installed, the link's fallback parameter is opened instead.
        assertEquals("https://facebook.example/snw", page.popup(fb)!!.dataString)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.facebook.katana"
            @Suppress("DEPRECATION")
            versionCode = 3002850
        })
        // With the package at this version code installed, the fallback is wrapped in a
        // facewebmodal link.
        assertEquals("fb://facewebmodal/f?href=https://facebook.example/snw", page.popup(fb)!!.dataString)
        // A window that no installed app opens stays as it was.
        shadowOf(app).checkActivities(true)
        page.popup("about:blank")
    }

    @Test
    fun bindingInflatesAndBindsTheFourteenViews() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val parent = ConstraintLayout(activity)
        // Inflating with attach true adds the binding's root as the parent's first child.
        val b = ActivityMainBinding.inflate(activity.layoutInflater, parent, true)
        assertSame(b.root, parent.getChildAt(0))
        val views = listOf(b.appLogo, b.appLogoGuideline, b.companyLogo, b.launchGradient, b.launchSplash,
            b.loadingBarFill, b.loadingBarFrame, b.loadingBarGuideline, b.loadingSlowMessage,
            b.loadingSlowOverlay, b.loadingSpinner, b.loadingSplash, b.splashGroup, b.webview)
        val ids = listOf(R.id.appLogo, R.id.appLogoGuideline, R.id.companyLogo, R.id.launchGradient, R.id.launchSplash,
            R.id.loadingBarFill, R.id.loadingBarFrame, R.id.loadingBarGuideline, R.id.loadingSlowMessage,
            R.id.loadingSlowOverlay, R.id.loadingSpinner, R.id.loadingSplash, R.id.splashGroup, R.id.webview)
        assertEquals(ids, views.map { it.id })
        views.forEach { assertSame(it, b.root.findViewById(it.id)) }
        // Binding the same root again finds the same view instances.
        val again = ActivityMainBinding.bind(b.root)
        assertSame(b.webview, again.webview)
        assertSame(b.splashGroup, again.splashGroup)

        // Binding an empty layout fails on the first required view, appLogo.
        val e = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(ConstraintLayout(activity)) }
        assertEquals("Missing required view with ID: ${app.packageName}:id/appLogo", e.message)
    }
}
