// Plays the host's and the web page's part around MainActivity under Robolectric: serves the asset
// host, launches the activity, sends bridge messages, answers the app's questions and records what it
// sends, loads, shows, posts, schedules and starts. Tests use it with @Config(shadows = [PageWebView::class]).
package com.cymetor.scratchnwinlotto

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.analytics.analytics
import com.google.firebase.firestore.firestore
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.messaging
import com.onesignal.OneSignal
import com.sun.net.httpserver.HttpServer
import io.ktor.server.engine.ApplicationEngine
import java.io.File
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.TimerTask
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView

class Page private constructor(private val out: PrintStream?) {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** Every message the app sent to the page, in order: handler and JSON text. */
    val messages = mutableListOf<Pair<String, String>>()
    /** Every page the WebView was given: URLs, "data:<mime>" for loadData, "reload". */
    val loads = mutableListOf<String>()

    private val answers = mutableMapOf<String, ArrayDeque<String>>()
    private val asking = mutableMapOf<String, ArrayDeque<ValueCallback<String>>>()
    private val taken = mutableSetOf<Int>()
    private val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    private val bridge = Executors.newSingleThreadExecutor()
    private var lastEvent = System.currentTimeMillis()
    // What was last reported of the outside services, the screen and the audio players.
    private var events = -1
    private var properties = mapOf<String, String>()
    private var topics = setOf<String>()
    private var reviews = ReviewManager.launched.size
    private val screen = mutableMapOf<String, String>()
    private val audio = IdentityHashMap<MediaPlayer, Pair<String, String>>()

    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The page's message to the app (`window.android.handle`), on a bridge thread as in a WebView. */
    fun send(topic: String, json: String = "{}") {
        say("-> $topic $json")
        val done = bridge.submit { activity.webView.webInterface.handle(topic, json) }
        settle { done.isDone }
        try { done.get() } catch (e: ExecutionException) { throw e.cause!! }
    }

    /** Waits (up to 10 s) for the next message under handler not yet taken, and takes it. */
    fun waitFor(handler: String): JSONObject {
        val next = { messages.indices.firstOrNull { it !in taken && messages[it].first == handler } }
        settle(Long.MAX_VALUE) { next() != null }
        val i = next() ?: throw AssertionError("no $handler message; got ${messages.map { it.first }}")
        taken += i
        return JSONObject(messages[i].second)
    }

    /** Sends the page's message and takes the app's reply under the same topic. */
    fun ask(topic: String, json: Any = "{}"): JSONObject {
        send(topic, json.toString())
        return waitFor(topic)
    }

    /** The reply's data. */
    fun data(topic: String, json: Any = "{}"): JSONObject = ask(topic, json).getJSONObject("data")

    /** The reply's error. */
    fun error(topic: String, json: Any = "{}"): String = ask(topic, json).getString("error")

    /** Initializes and creates a new player (the page answers its name and photo). */
    fun newPlayer() = apply {
        ask("initialize")
        answer("player:generateUsername", "LuckyStar7")
        answer("player:generatePhoto", "avatar_1")
        ask("functions:getPlayerProfile", """{"clientCommitHash":"local"}""")
    }

    /** The stored document at path ({} if none) once ready holds (or 10 s passed), after its listeners ran. */
    fun doc(path: String, ready: (JSONObject) -> Boolean = { true }): JSONObject {
        var d = JSONObject()
        settle(Long.MAX_VALUE) { d = JSONObject(ref(path).get().result.data ?: mapOf<String, Any>()); ready(d) }
        settle(100)
        return d
    }

    /** Writes a Firestore document, as the game's server would. */
    fun put(path: String, data: Map<String, Any?>) {
        say("put $path ${plain(data)}")
        ready(ref(path).set(data))
    }

    /** The app is opened (or brought forward) by a dynamic link. */
    fun link(url: String) {
        say("link $url")
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA", url.toByteArray()))
        settle()
    }

    /** A OneSignal notification carrying data is tapped. */
    fun oneSignalTap(data: JSONObject) {
        say("onesignal tap $data")
        OneSignal.Notifications.click(data)
        settle()
    }

    /** The page opens url in a new window; gives the screen that it started. */
    fun popup(url: String): Intent? {
        say("popup $url")
        val web = activity.webView
        val transport = web.WebViewTransport()
        shadowOf(web).webChromeClient.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        val window = transport.webView ?: return null
        shadowOf(window).webViewClient.onPageStarted(window, url, null)
        return shadowOf(app).peekNextStartedActivity().also { report() }
    }

    /** The device loses or regains its network. */
    fun network(on: Boolean) {
        say("network ${if (on) "on" else "off"}")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(on)
    }

    /** A person presses the button of the dialog shown that reads text. */
    fun press(text: String) {
        settle()
        say("press [$text]")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (-3..-1).map(dialog::getButton).first { it.isShown && it.text.toString().equals(text, true) }.performClick()
        settle()
    }

    /** The page's answer to the app's next question under handler (a String arrives quoted). */
    fun answer(handler: String, value: Any?) {
        val json = if (value is String) JSONObject.quote(value) else JSONObject.wrap(value).toString()
        val callback = asking[handler]?.removeFirstOrNull()
        if (callback != null) reply(handler, callback, json) else answers.getOrPut(handler) { ArrayDeque() } += json
    }

    fun pause() { controller.pause(); settle() }

    fun resume() { controller.resume(); settle() }

    /** Relaunches with the same app data, as after the process ended: its local server goes too. */
    fun restart() {
        settle()
        stopServer(byApp = true)
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
        controller.stop().destroy()
        start()
    }

    /** Fires every scheduled alarm now. */
    fun fireAlarms() {
        settle()
        alarms.scheduledAlarms.forEach {
            say("alarm fired")
            alarms.fireAlarm(it)
            shadowOf(Looper.getMainLooper()).idle()
            report()
        }
        settle()
    }

    /** Taps the last posted notification: its content intent reaches the activity as a new intent. */
    fun tap() {
        settle()
        val intent = shadowOf(notifications.last().contentIntent).savedIntent
        say("tap $intent")
        controller.newIntent(intent)
        settle()
    }

    /** Ends the screen last started for a result (sign-in, share sheet) with code and extras. */
    fun result(code: Int, extras: JSONObject) {
        settle()
        val started = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no screen waits for a result")
        val data = Intent()
        extras.keys().forEach { k ->
            when (val v = extras.get(k)) {
                is Boolean -> data.putExtra(k, v)
                is Int -> data.putExtra(k, v)
                is Long -> data.putExtra(k, v)
                is Double -> data.putExtra(k, v)
                else -> data.putExtra(k, v.toString())
            }
        }
        say("result ${if (code == Activity.RESULT_OK) "OK" else "CANCELED"} to ${started.intent}")
        shadowOf(activity).receiveResult(started.intent, code, data)
        settle()
    }

    /** A push with a data payload, handed to the app's messaging service. */
    fun push(data: Map<String, String>) {
        say("push $data")
        Robolectric.buildService(FGMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        settle()
    }

    /** A Firestore document (even path) or collection (odd path), one `path json` line per document. */
    fun dump(path: String): String {
        settle()
        val docs = if (path.count { it == '/' } % 2 == 1) {
            listOf(path to ready(ref(path).get()).data)
        } else ready(Firebase.firestore.collection(path).get()).documents.map { "$path/${it.id}" to it.data }
        return docs.joinToString("\n") { (p, data) -> "$p ${plain(data)}" }.ifEmpty { "$path (none)" }.also { say(it) }
    }

    /**
     * Idles the main looper in step with the clock, reporting what appears, until done, or (unless
     * quiet is Long.MAX_VALUE) nothing new for quiet ms, or 10 s. Commands that look at the app's
     * state settle first, so work that follows a reply (saves, alarms) is done.
     */
    fun settle(quiet: Long = 2000, done: () -> Boolean = { false }) {
        val start = System.currentTimeMillis()
        while (!done()) {
            val now = System.currentTimeMillis()
            if (now - start >= 10_000 || quiet != Long.MAX_VALUE && now - maxOf(start, lastEvent) >= quiet) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            report()
        }
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.setup()
        settle()
    }

    // The app's local server (port 9000), its 5 s texture-check fallback timer and its slow-loading
    // timers (a "No Connection" dialog 40 s on) outlive the activity here; a process end would stop
    // them. A start under way (the check answered or the timer fired) is waited for (a minute at most,
    // as a first start may be slow) until it has loaded the page, or has its server and a load
    // dropped with an earlier test's main looper; then its server is stopped, unless the app stops it
    // (byApp: the activity is destroyed next).
    private fun stopServer(byApp: Boolean = false) {
        val field = { name: String -> MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) }
        listOf("loadingSlowTimer", "networkSlowTimer").forEach { (field(it) as TimerTask?)?.cancel() }
        var after = 0
        val done = { field("clientURI") != null || field("server") != null && after++ > 5 }
        if ((field("textureSetCheckTimer") as TimerTask?)?.cancel() != true) repeat(6) { settle(Long.MAX_VALUE, done) }
        if (!byApp) (field("server") as ApplicationEngine?)?.stop(0, 0)
    }

    private fun report() {
        ShadowDialog.getShownDialogs().filter(seen::add).forEach { say("dialog ${texts(it.window!!.decorView).trim()}") }
        notifications.filter(seen::add).forEach { say("notification ${show(it)}") }
        alarms.scheduledAlarms.filter(seen::add).forEach {
            val n = shadowOf(it.operation).savedIntent.getParcelableExtra<Notification>(NotificationPublisher.NOTIFICATION)
            say("alarm in ${(it.triggerAtMs - SystemClock.elapsedRealtime()) / 1000} s: ${n?.let(::show)}")
        }
        while (true) say("start ${shadowOf(app).nextStartedActivity ?: break}")
        if (events < 0) events = Firebase.analytics.events.size
        while (events < Firebase.analytics.events.size) Firebase.analytics.events[events++].let { (name, p) ->
            say("analytics event $name ${p?.keySet()?.associateWith { p.get(it) } ?: "{}"}")
        }
        val now = Firebase.analytics.userProperties.toMap()
        (now.keys + properties.keys).filter { now[it] != properties[it] }.forEach { say("analytics property $it = ${now[it]}") }
        properties = now
        val subscribed = Firebase.messaging.topics.toSet()
        (subscribed - topics).forEach { say("topic subscribed $it") }
        (topics - subscribed).forEach { say("topic unsubscribed $it") }
        topics = subscribed
        while (reviews < ReviewManager.launched.size) say("review flow launched (${reviews++})")
        if (::controller.isInitialized) screen()
    }

    // The screen's state that a person sees, a line for each change.
    private fun screen() {
        val a = activity
        val splash = a.findViewById<View>(R.id.splashGroup) ?: return
        val progress = MainActivity::class.java.getDeclaredField("loadingProgress").apply { isAccessible = true }.getDouble(a)
        mapOf(
            "splash" to if (splash.visibility == View.VISIBLE) "shown" else "hidden",
            "loading bar" to "${(progress * 100).roundToInt()}%",
            "slow-loading message" to if (a.findViewById<View>(R.id.loadingSlowOverlay)!!.alpha > 0f) "\"${a.findViewById<TextView>(R.id.loadingSlowMessage)!!.text}\"" else "hidden",
            "game view" to if (a.webView.visibility == View.VISIBLE) "shown" else "hidden",
        ).forEach { (k, v) -> if (screen.put(k, v) != v) say("screen $k $v") }
        players().forEach { (file, p) -> audio.getOrPut(p) { file to "" } }
        audio.forEach { (p, was) ->
            val state = shadowOf(p).state.name.lowercase().replace(Regex("end|stopped"), "stopped").removePrefix("playback_")
            if (state != was.second) say("audio ${was.first} $state").also { audio[p] = was.first to state }
        }
    }

    /** The app's audio players by file. */
    @Suppress("UNCHECKED_CAST")
    fun players() = FGAudioPlayer::class.java.getDeclaredField("players").apply { isAccessible = true }.get(activity.audioPlayer) as Map<String, MediaPlayer>

    internal fun haptic(type: Int) = say("haptic feedback $type")

    internal fun loaded(url: String) {
        loads += url
        val status = if (url.startsWith("http")) try {
            " (HTTP ${(URL(url).openConnection() as HttpURLConnection).run { connectTimeout = 2000; readTimeout = 2000; responseCode }})"
        } catch (e: Exception) { " ($e)" } else ""
        say("page $url$status")
    }

    // Only the page of the activity under test: an earlier activity's listeners may still send.
    internal fun evaluated(view: WebView, script: String, callback: ValueCallback<String>?) {
        if (view.context !== activity) return
        val (handler, json) = BRIDGE.find(script)?.destructured ?: return
        messages += handler to json
        say("<- $handler $json")
        if (callback == null) return
        val answer = answers[handler]?.removeFirstOrNull()
        if (answer != null) reply(handler, callback, answer) else asking.getOrPut(handler) { ArrayDeque() } += callback
    }

    // A WebView hands the script's value back later, on the main thread.
    private fun reply(handler: String, callback: ValueCallback<String>, json: String) {
        say("=> $handler $json")
        Handler(Looper.getMainLooper()).post { callback.onReceiveValue(json) }
    }

    private fun say(line: String) {
        lastEvent = System.currentTimeMillis()
        out?.println(line)
    }

    fun ref(path: String) = Firebase.firestore.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))

    private fun <T> ready(task: Task<T>): T {
        settle(Long.MAX_VALUE) { task.isComplete }
        return task.result
    }

    private fun show(n: Notification) =
        "\"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\" \"${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\""

    private fun texts(v: View): String = when {
        !v.isShown -> ""
        v is Button -> "[${v.text}] "
        v is TextView -> if (v.text.isNullOrEmpty()) "" else "\"${v.text}\" "
        v is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }

    private fun plain(v: Any?): Any? = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), plain(x)) } }
        is List<*> -> JSONArray(v.map(::plain))
        is Timestamp -> v.toDate().toInstant().toString()
        is Number, is Boolean, is String -> v
        else -> v.toString()
    }

    companion object {
        private val BRIDGE = Regex("""bridge\.handle\("(.*?)", (.*)\);\s*\}\s*catch""", RegexOption.DOT_MATCHES_ALL)

        /** The page that the WebView reports to. */
        var current: Page? = null

        /** Serves root's files over HTTP on a free localhost port, telling each request's path. */
        fun serve(root: File, requested: (String) -> Unit = {}): HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex ->
                requested(ex.requestURI.path)
                val f = File(root, ex.requestURI.path)
                val body = if (f.isFile) f.readBytes() else null
                ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                ex.responseBody.use { if (body != null) it.write(body) }
            }
            start()
        }

        /** Serves stubs/asset-host (once), launches MainActivity; out, if given, gets what happens. */
        fun launch(out: PrintStream? = null): Page {
            if (System.getProperty("snw.host") == null)
                System.setProperty("snw.host", "http://localhost:${serve(File("stubs/asset-host")).address.port}")
            current?.stopServer()
            // Media info for every source, so that the app's audio plays, loops, stops and completes.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
            return Page(out).also { current = it; it.start() }
        }
    }
}

/** The WebView as the page sees it: its loads and scripts go to the current Page. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) { super.loadUrl(url); Page.current?.loaded(url) }

    @Implementation
    override fun loadData(data: String?, mimeType: String?, encoding: String?) {
        super.loadData(data, mimeType, encoding)
        Page.current?.loaded("data:$mimeType")
    }

    @Implementation
    override fun reload() { super.reload(); Page.current?.loaded("reload") }

    @Implementation
    override fun performHapticFeedback(feedbackConstant: Int): Boolean {
        Page.current?.haptic(feedbackConstant)
        return super.performHapticFeedback(feedbackConstant)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Page.current?.evaluated(realView as WebView, script, callback)
    }
}
