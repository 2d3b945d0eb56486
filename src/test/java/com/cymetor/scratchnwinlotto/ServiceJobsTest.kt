/*
 * Robolectric tests of the native services reached through the page bridge: a realtime-database
 * feed of big hits, store products and purchases, audio playback and haptics, the in-app review
 * flow, and analytics with messaging topics, plus one test that drives an ad video player class
 * directly. Bridge tests launch a Page, send messages with send, ask or error, and then check the
 * reply, the messages the page receives through waitFor and messages, or the state that
 * Robolectric shadows and the test's Firebase and Play objects record. The ad player test uses no
 * page and follows its MediaPlayer through the shadow's state and create listener.
 */
package com.cymetor.scratchnwinlotto

import android.media.MediaPlayer
import android.os.Looper
import android.view.HapticFeedbackConstants
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.bykv.vk.openvk.component.video.VM.fug.VM
import com.bykv.vk.openvk.component.video.VM.fug.zXS
import com.bykv.vk.openvk.component.video.api.ARY.ARY
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.database.database
import com.google.firebase.messaging.messaging
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowView

/** Jobs 12, 13, 22, 23, 24, 30: big-hit feed, store, audio and haptics, rate app, analytics and topics, ad video player. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class ServiceJobsTest {

    @Test
    fun bigHitFeedSendsEachNewestEntryUntilStopped() {
        val page = Page.launch()
        val feed = Firebase.database.reference.child("bigHitFeed")
        // Writes one feed entry under key with the given ct; the other fields are the same for
        // every entry.
        fun hit(key: String, name: String, ct: Double) =
            feed.child(key).setValue(mapOf("p" to "id-$name", "un" to name, "pic" to "avatar_1", "tn" to "Irish Charms", "w" to 500L, "ct" to ct))
        // Both entries exist before the listener starts, and Ann's ct of 2 is newer than Old's 1.
        hit("k2", "Ann", 2.0)
        hit("k1", "Old", 1.0)
        val added = "feed:bigHitFeedChildAdded"
        // Once observing starts, the page is sent only the newest existing entry, with its key
        // added to the data and ct serialized as 2.
        page.send("feed:updateBigHitFeedListener", """{"observe":true}""")
        assertEquals("""{"p":"id-Ann","un":"Ann","pic":"avatar_1","tn":"Irish Charms","w":500,"ct":2,"key":"k2"}""",
            page.waitFor(added).getJSONObject("data").toString())
        // An entry added while observing is sent as well.
        hit("k3", "Bob", 3.0)
        assertEquals("k3", page.waitFor(added).getJSONObject("data").getString("key"))

        // After observing stops, k4 is written and given time to arrive, yet only two messages are
        // counted, so neither Old nor k4 was sent.
        page.send("feed:updateBigHitFeedListener", """{"observe":false}""")
        hit("k4", "Cy", 4.0)
        page.settle(500)
        assertEquals(2, page.messages.count { it.first == added })
    }

    @Test
    fun storeListsSignedLocalizedProductsAndPurchaseEndsUnpaid() {
        val page = Page.launch()
        // Asks for two products under a sale id, and the reply lists them in request order.
        val products = page.ask("functions:getStoreProducts", """{"iapKeys":["iap_coins_small","iap_coins_large"],"saleId":"spring"}""")
            .getJSONObject("data").getJSONArray("products")
        // remote_config_defaults iap_* entries, priced by the billing catalog.
        val product = products.getJSONObject(1)
        val value = product.getJSONObject("value")
        // The signature is an HMAC-SHA256 JWT whose claims repeat the store id, the dollar price
        // and the sale id.
        val signed = JWT.require(Algorithm.HMAC256("<JWT_SECRET>")).build().verify(product.getString("signature"))
        // Product fields: the key asked for, the store id, the catalog's localized price and the
        // dollar amount.
        assertEquals(listOf("iap_coins_large", "coins_large", "$4.99", 4.99), listOf(product.getString("key"), value.getString("android"), value.getString("localizedPrice"), value.getDouble("usd")))
        assertEquals(listOf("coins_large", 4.99, "spring"), listOf(signed.getClaim("android").asString(), signed.getClaim("usd").asDouble(), signed.getClaim("saleId").asString()))
        assertEquals("spring", value.getString("saleId"))
        assertEquals(2, products.length())

        // Builds a purchase request from the first product's value and signature.
        val purchase = JSONObject().put("productValue", products.getJSONObject(0).getJSONObject("value"))
            .put("productSignature", products.getJSONObject(0).getString("signature"))
        // The purchase is cancelled, yet the store helper still holds the signature of the
        // purchase it started.
        assertEquals("Transaction was cancelled.", page.error("functions:iapPurchase", purchase))
        assertEquals(products.getJSONObject(0).getString("signature"), page.activity.storeHelper.productSignature)
        // Paid at the store, the server's check (unpaid here) still decides.
        page.activity.storeHelper.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK),
            listOf(Purchase("""{"orderId":"GPA.1","productIds":["coins_small"],"purchaseToken":"t-1"}""", "")))
        assertEquals("Server validation for transaction failed.", page.waitFor("functions:iapPurchase").getString("error"))

        // Each call passes one more check than the one before, which pins down the order of
        // checks: iapKeys present and non-empty, a config for each key, then product value, its
        // android id, the signature and a known product id.
        assertEquals("Argument `iapKeys` is required.", page.error("functions:getStoreProducts", "{}"))
        assertEquals("Argument `iapKeys` must have at least one element.", page.error("functions:getStoreProducts", """{"iapKeys":[]}"""))
        assertEquals("Could not parse Remote Config for key iap_gold.", page.error("functions:getStoreProducts", """{"iapKeys":["iap_gold"]}"""))
        assertEquals("Missing product value to initiate purchase.", page.error("functions:iapPurchase", "{}"))
        assertEquals("Missing product ID to initiate purchase.", page.error("functions:iapPurchase", """{"productValue":{}}"""))
        assertEquals("Missing product signature to initiate purchase.", page.error("functions:iapPurchase", """{"productValue":{"android":"coins_small"}}"""))
        assertEquals("Could not retrieve data for product ID.", page.error("functions:iapPurchase", """{"productValue":{"android":"gold"},"productSignature":"s"}"""))
    }

    @Test
    fun audioPlaysCachedAssetsLoopedOnceAndStopsAndHapticsFire() {
        val page = Page.launch()
        // Reports no ASTC support, then waits until the web view has loaded a URL under
        // localhost:9000 before any audio is requested.
        page.send("supportsCompressedTextures", """{"astc":false}""")
        page.settle(Long.MAX_VALUE) { page.loads.any { it.startsWith("http://localhost:9000/") } }
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        // Records every MediaPlayer created from here on, together with its shadow.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }

        // A looping play creates one player, which is started and looping.
        page.send("native:playAudio", """{"file":"click.wav","loop":true}""")
        val (music, shadow) = players.single()
        assertEquals(State.STARTED, shadow.state)
        assertTrue(music.isLooping)
        // A one-off play of a file that is already playing creates no new player.
        page.send("native:playAudio", """{"file":"click.wav","once":true}""")
        assertEquals(1, players.size)
        // Played again, the file's first player is stopped and released, and stop reaches the new one.
        page.send("native:playAudio", """{"file":"click.wav","loop":true}""")
        assertEquals(State.END, shadow.state)
        page.send("native:stopAudio", """{"file":"click.wav"}""")
        assertEquals(State.END, players[1].second.state)
        // A later one-off play makes a third player, which does not loop.
        page.send("native:playAudio", """{"file":"click.wav","once":true}""")
        assertEquals(listOf(State.STARTED, false), players[2].let { listOf(it.second.state, it.first.isLooping) })
        // Once it has played through, it is released.
        page.settle(Long.MAX_VALUE) { players[2].second.state != State.STARTED }
        assertEquals(State.END, players[2].second.state)
        // A file the asset package does not hold is not played.
        page.send("native:playAudio", """{"file":"missing.wav"}""")
        assertEquals(State.END, players[3].second.state)

        page.send("native:hapticFeedback")
        // The haptic request performs VIRTUAL_KEY feedback on the activity's web view.
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, Shadow.extract<ShadowView>(page.activity.webView).lastHapticFeedbackPerformed())
    }

    @Test
    fun analyticsEventsPropertiesAndTopicsAreRecorded() {
        val page = Page.launch()
        val analytics = Firebase.analytics
        // Events logged before this point, such as at launch, are excluded by count.
        val before = analytics.events.size
        page.send("analytics:logEvent", """{"name":"spin","params":{"room":"a","bet":10,"rtp":0.9,"auto":true}}""")
        // An event with no name is not logged, which single below confirms by finding just one
        // room-a event.
        page.send("analytics:logEvent", """{"params":{"room":"a"}}""")
        page.send("analytics:setUserProperty", """{"name":"tier","value":"gold"}""")
        // A property with no value is not set.
        page.send("analytics:setUserProperty", """{"name":"vip"}""")
        page.send("messaging:subscribe", """{"topic":"t-news"}""")
        page.send("messaging:subscribe", """{"topic":"t-deals"}""")
        // After two subscriptions and one unsubscribe only t-deals remains; the t- filter ignores
        // any other topics.
        page.send("messaging:unsubscribe", """{"topic":"t-news"}""")

        val (name, params) = analytics.events.drop(before).single { it.second?.getString("room") == "a" }
        assertEquals(listOf("spin", "a", 10, 0.9, true),
            listOf(name, params!!.getString("room"), params.getInt("bet"), params.getDouble("rtp"), params.getBoolean("auto")))
        assertEquals("gold", analytics.userProperties["tier"])
        assertFalse("vip" in analytics.userProperties)
        assertEquals(listOf("t-deals"), Firebase.messaging.topics.filter { it.startsWith("t-") })
    }

    @Test
    fun rateAppLaunchesTheReviewFlowOverTheActivity() {
        val page = Page.launch()
        page.send("native:rateApp")
        // Settles until the review flow has been launched over this activity.
        page.settle { page.activity in ReviewManager.launched }
        assertTrue(page.activity in ReviewManager.launched)
    }

    @Test
    fun adVideoPlayerDrivesItsMediaPlayerAndHandsOnEvents() {
        val created = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { player, shadow -> created += player to shadow }
        // Every data source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // A 64-byte ad.mp4 in the cache directory, matching the name of the source passed below.
        File(RuntimeEnvironment.getApplication().cacheDir, "ad.mp4").writeBytes(ByteArray(64))
        val events = mutableListOf<String>()
        // Constructing the player creates exactly one MediaPlayer, taken below as media and
        // shadow.
        val player = zXS()
        player.setListener(object : VM.Listener {
            override fun onPrepared(player: VM) { events += "prepared" }
            override fun onCompletion(player: VM) { events += "completion" }
            override fun onBufferingUpdate(player: VM, percent: Int) { events += "buffering $percent" }
            override fun onSeekComplete(player: VM) { events += "seek" }
            override fun onVideoSizeChanged(player: VM, width: Int, height: Int, sarNum: Int, sarDen: Int) { events += "size" }
            override fun onError(player: VM, what: Int, extra: Int): Boolean { events += "error $what $extra"; return true }
            override fun onInfo(player: VM, what: Int, extra: Int): Boolean { events += "info $what $extra"; return true }
        })
        val (media, shadow) = created.single()
        // Runs pending main-looper tasks, which is where the shadow delivers asynchronous prepare
        // and seek results.
        val idle = { shadowOf(Looper.getMainLooper()).idle() }

        player.VM(ARY("ad.mp4"))
        assertEquals(State.INITIALIZED, shadow.state)
        player.ARY(true)
        player.fug(true)
        // After ARY(true) and fug(true) the media player loops and both channel volumes are 0.
        assertEquals(listOf(true, 0f, 0f), listOf(media.isLooping, shadow.leftVolume, shadow.rightVolume))
        player.dHz()
        idle()
        // After dHz and an idle, the player is prepared and the listener has heard prepared.
        assertEquals(State.PREPARED, shadow.state)
        player.VK()
        assertEquals(State.STARTED, shadow.state)
        player.wyH()
        assertEquals(State.PAUSED, shadow.state)
        // Seeks to 400 ms; after idling, Jps reports 400 and zKj the 1000 ms duration from the
        // media info provider.
        player.VM(400L, MediaPlayer.SEEK_CLOSEST)
        idle()
        assertEquals(listOf(400L, 1000L), listOf(player.Jps(), player.zKj()))
        // fug(false) brings the left volume back to 1.
        player.fug(false)
        assertEquals(1f, shadow.leftVolume)
        // Info and error raised by the shadow reach the listener unchanged, and no completion,
        // buffering or size event has been heard.
        shadow.invokeInfoListener(701, 0)
        shadow.invokeErrorListener(1, -1004)
        assertEquals(listOf("prepared", "seek", "info 701 0", "error 1 -1004"), events)

        // Called twice: the second call on the released player does not throw, and the shadow ends
        // in END.
        player.oXa()
        player.oXa()
        assertEquals(State.END, shadow.state)
        // Released: the listener hears nothing more.
        shadow.invokeInfoListener(3, 0)
        assertEquals(4, events.size)
    }
}
