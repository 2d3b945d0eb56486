/*
 * Hosts the game in a WebView and runs its native side. onCreate sets up the analytics, ads, push,
 * messaging and auth services, then loads a small probe page that tests for WebGL2 ASTC compressed
 * textures. The first value assigned to supportsCompressedTextures, or false after five seconds,
 * decides where the game loads from; outside DEV that starts a local Jetty server over the
 * downloaded asset package. On resume a splash fades while setLoadingProgress moves the loading
 * bar, and two timers show slow-loading and offline messages unless progress reaches 1.0. Intents
 * carrying dynamic links or message data reach the web client through webView.webInterface, and
 * two top-level helpers convert between JSONObject and Bundle.
 */
package com.cymetor.scratchnwinlotto

import android.animation.ValueAnimator
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Outline
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.bundleOf

import com.appodeal.ads.Appodeal
import com.appodeal.ads.ext.toMap
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener
import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.cymetor.scratchnwinlotto.types.LevelProgression
import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.Room
import com.cymetor.scratchnwinlotto.types.TicketConfig
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.database.ChildEventListener
import com.google.firebase.dynamiclinks.dynamicLinks
import com.google.firebase.firestore.firestore
import com.google.firebase.firestore.firestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.persistentCacheSettings
import com.google.firebase.functions.functions
import com.google.firebase.options
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.Gson
import com.lyft.kronos.KronosClock
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.rollbar.android.Rollbar
import com.rollbar.api.payload.data.Level

import io.ktor.serialization.gson.gson
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.jetty.Jetty
import io.ktor.server.jetty.JettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.routing.routing
import io.ktor.util.encodeBase64

import java.net.URI
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.schedule
import kotlin.math.ceil

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import org.json.JSONObject
import org.json.JSONException

class MainActivity : AppCompatActivity() {
    private lateinit var launchSplash: ConstraintLayout
    private lateinit var companyLogo: ImageView

    private lateinit var loadingSlowOverlay: ConstraintLayout
    private lateinit var loadingSlowMessage: TextView

    lateinit var gameData: KVSet

    lateinit var webView: FGWebView
    lateinit var assetPackage: FGAssetPackage

    lateinit var storeHelper: FGStoreHelper

    lateinit var auth: FGAuth
    val audioPlayer = FGAudioPlayer(this)

    /**
     * Only the first assignment is stored and acts, whether it is the probe result or the
     * five-second fallback false from onCreate. Every assignment cancels the fallback timer, but
     * later ones change nothing. Outside DEV the first assignment starts the local server, on
     * whatever thread made the assignment; in DEV it loads host on the UI thread.
     */
    var supportsCompressedTextures: Boolean? = null
        set(value) {
            textureSetCheckTimer?.cancel()
            if (field == null) {
                field = value
                if(env == Environment.DEV){
                    runOnUiThread {
                        setClientURI(host)
                    }
                } else {
                    startLocalServer()
                }
            }
        }
    /**
     * Stays null until a player is loaded; while it is null, updateProgressNotification returns
     * early and the auth handlers skip their API call.
     */
    var player: Player? = null
    var playerSnapshotListener: ListenerRegistration? = null
    var screenIdleTimer: Timer? = null

    var rtdbBigHitsFeedObserver: ChildEventListener? = null

    var sessionPlayCount = 0

    /**
     * Kept so the next setLoadingProgress call can cancel the running bar animation before it
     * starts another.
     */
    private var loadingBarAnimator: ValueAnimator? = null
    private lateinit var loadingBarFill: ImageView
    /**
     * Filled fraction of the bar. The splash end action and both watchdog timers read it, and
     * setLoadingProgress stores the target here at once rather than when its animation ends.
     */
    private var loadingProgress: Double=0.0

    /**
     * Five-second fallback scheduled in onCreate; the supportsCompressedTextures setter cancels
     * it.
     */
    private var textureSetCheckTimer: TimerTask? = null

    /**
     * Slow-loading watchdogs scheduled in onResume; only setLoadingProgress(1.0) cancels them.
     */
    private var loadingSlowTimer: TimerTask? = null
    private var networkSlowTimer: TimerTask? = null

    /**
     * Set by startLocalServer and stopped in onDestroy; it stays null when loading goes straight
     * to host in DEV.
     */
    private var server: JettyApplicationEngine? = null


    private lateinit var messagingServiceReceiver: FGMessagingServiceReceiver

    lateinit var kronosClock: KronosClock
    /**
     * Both getters read kronosClock on every access, so it must be assigned before either is used.
     */
    val kronosTimeMs: Long get() { return kronosClock.getCurrentTimeMs() }
    val kronosDate: Date get() { return Date(kronosTimeMs) }

    lateinit var splashGroup: ConstraintLayout
    lateinit var rollbar: Rollbar

    /**
     * Fixed to PRODUCTION, so every env comparison in this class takes the production branch.
     */
    val env: Environment
        get() {
            return Environment.PRODUCTION
        }

    /**
     * Evaluated once when the activity is built. In production it uses the snw.host system
     * property when that is set, otherwise the built-in game URL.
     */
    val host: URI = when(this.env) {
        Environment.DEV -> URI("http://192.168.1.67:8080")
        Environment.STAGING -> URI("https://game-staging.example")
        else -> URI(System.getProperty("snw.host") ?: "https://game.example")
    }

    /**
     * Holds the URI passed to setClientURI without the env query, so the Retry button in
     * showErrorMessage can load the same page again.
     */
    private var clientURI: URI? =null

    var isFtuSession: Boolean = false

    val fbCallbackMgr = CallbackManager.Factory.create()

    var pendingRewardMultipliers: MutableMap<String, List<Pair<String, Int>>>  = mutableMapOf()

    /**
     * Recomputed from the package name and app name on each read. onCreate creates the channel
     * under this id and createTimedNotification posts to it, so both must produce the same string.
     */
    private val notifChannelId: String get() = "$packageName-${this.getString(R.string.app_name)}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = this

        Log.d("SnW", Firebase.options.toString())
        FirebaseApp.initializeApp(ctx)
        FirebaseAppCheck.getInstance()
            .installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance())
        // Firestore settings must be applied before any other Firestore call or the SDK throws, so
        // they are set right after the Firebase app is initialised.
        Firebase.firestore.setFirestoreSettings(
            firestoreSettings {
                setLocalCacheSettings(persistentCacheSettings {  })
            }
        )
        // The defaults give Remote Config values even before a fetch completes;
        // updateProgressNotification and getRemoteConfigJSON parse those values as JSON.
        Firebase.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // rollbar must exist before startLocalServer or setClientURI run, because both report
        // through it.
        rollbar = Rollbar.init(ctx, null, this.env.getRollbar())


        OneSignal.Debug.logLevel = LogLevel.DEBUG

        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id))

        // Sends a tapped push's deepLink value straight to the web client as link:open. Any
        // failure, such as a missing key or a webView not yet assigned, is swallowed. Unlike
        // handleDeepLink, nothing is stored for a client that has not initialised.
        OneSignal.Notifications.addClickListener(object: INotificationClickListener {
            override fun onClick(e: INotificationClickEvent){
                try {
                    val additionalData = e.notification.additionalData
                    val deeplink = additionalData?.getString("deepLink")

                    this@MainActivity.webView.webInterface.sendMsg("link:open", JSONObject().put("link", deeplink))

                } catch (exception: Exception) { }
            }
        })

        // AppsFlyer is initialised, configured and only then started. Debug logging follows the
        // DEV check, and both purchase-validation callbacks leave their results unused.
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_key), null, ctx)
        AppsFlyerLib.getInstance().setDebugLog(this.env == Environment.DEV)
        AppsFlyerLib.getInstance().registerValidatorListener(ctx, object : AppsFlyerInAppPurchaseValidatorListener {
            override fun onValidateInApp() { }

            override fun onValidateInAppFailure(error: String?) { }
        })
        AppsFlyerLib.getInstance().start(ctx)

        auth = FGAuth(this)

        if(this.env == Environment.DEV){
            Firebase.functions.useEmulator("192.168.1.67", 5001)
        }

        // Creates the notification channel for later use
        NotificationHelper.createNotificationChannel(ctx, notifChannelId,
            NotificationManagerCompat.IMPORTANCE_HIGH, false, getString(R.string.app_name), "Gift notifications")

        // Receives the app's own CloudMessagingData broadcasts. RECEIVER_NOT_EXPORTED stops other
        // apps from delivering to it, and onDestroy unregisters it.
        messagingServiceReceiver = FGMessagingServiceReceiver(this)
        val broadcastFilter = IntentFilter("CloudMessagingData")
        registerReceiver(messagingServiceReceiver, broadcastFilter, RECEIVER_NOT_EXPORTED)

        lifecycle.addObserver(LifecycleListener())

        gameData = KVSet(this)

        // The no-title feature must be requested before setContentView, so all window setup comes
        // before the layout is inflated.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        setContentView(R.layout.activity_main)


        // Download progress from the asset package reaches the loading bar through
        // downloadProgress.
        assetPackage = FGAssetPackage(ctx, ::downloadProgress)

        splashGroup = findViewById(R.id.splashGroup)!!

        launchSplash = findViewById(R.id.launchSplash)!!
        companyLogo = findViewById(R.id.companyLogo)!!

        loadingBarFill = findViewById(R.id.loadingBarFill)!!

        loadingSlowOverlay = findViewById(R.id.loadingSlowOverlay)!!
        loadingSlowMessage = findViewById(R.id.loadingSlowMessage)!!

        webView = findViewById(R.id.webview)!!

        // Probe page: it gets a WebGL2 context on a canvas, asks for the ASTC compressed-texture
        // extension and, when the native bridge exists, reports astc true or false under the name
        // supportsCompressedTextures.
        val extDataHtml = "<html>\n    <body>\n        <canvas id='main'>" +
                "</canvas>\n        <script>\n        if(window.android && window.android.handle) {" +
                "\n            const astc = document.getElementById('main').getContext('webgl2')." +
                "getExtension('WEBGL_compressed_texture_astc');\n            window.android.handle('supportsCompressedTextures', JSON.stringify(" +
                "{ astc: astc !== null }));\n        }\n        </script>\n    </body>\n</html>"

        // Loaded as base64 data, so the markup needs no URL escaping and no network.
        webView.loadData(extDataHtml.encodeBase64(), "text/html", "base64")

        // If nothing has set supportsCompressedTextures within 5000 ms, false is assigned on the
        // timer thread and the setter starts loading from there.
        textureSetCheckTimer = Timer().schedule(5000) {
            supportsCompressedTextures = false
        }

        storeHelper = FGStoreHelper(this)

        LoginManager.getInstance().registerCallback(fbCallbackMgr, FBLoginCallback(this))

        Appodeal.setAdRevenueCallbacks(AppodealRevenueCallback())
        Appodeal.setRewardedVideoCallbacks(AppodealRewardCallback(this))
    }

    override fun onResume() {
        super.onResume()

        // The logo is set GONE when its fade ends, so later resumes skip this block and do not
        // schedule the watchdogs again.
        if (this.companyLogo.visibility == View.VISIBLE) {
            // Show logo on launch for a defined time

            this.runOnUiThread {
                this.companyLogo.animate()
                    .alpha(0f)
                    .scaleX(.9f)
                    .scaleY(.9f)
                    .setStartDelay(250)
                    .setDuration(500)
                    .withEndAction {
                        this.companyLogo.visibility = View.GONE
                        // The also block runs as soon as the animator is built, so launchSplash is
                        // hidden at once, before its 500 ms alpha animation runs.
                        this.launchSplash.animate()
                            .also {
                                this.launchSplash.visibility = View.GONE
                            }
                            .alpha(0f)
                            .setDuration(500)
                            .withEndAction {
                                // Shows a first 10% of the bar, unless real progress has already
                                // arrived.
                                if (this.loadingProgress == 0.0) {
                                    this.setLoadingProgress(0.1)
                                }
                            }
                    }
            }

            // Timeline from this resume: at 10 s, progress below 0.5 shows the downloading
            // message. If progress is still below 1.0 at that point, a second timer opens the
            // offline dialog about 40 s after the resume. That timer does not check progress
            // again; only setLoadingProgress(1.0) cancelling it stops the dialog.
            this.loadingSlowTimer = Timer().schedule(10000) {
                // If we have not reached 50% progress within 10 more seconds, show message

                if (this@MainActivity.loadingProgress < 0.5) {
                    this@MainActivity.runOnUiThread {
                        this@MainActivity.showLoadingMessage("Downloading large assets")
                    }
                }

                if (this@MainActivity.loadingProgress < 1.0) {
                    // If we have not reached 100% progress in 30 more seconds, show offline message

                    this@MainActivity.networkSlowTimer = Timer().schedule(30000) {
                        this@MainActivity.runOnUiThread {
                            // Without retry the dialog has no button and cannot be cancelled, so
                            // it stays on screen.
                            this@MainActivity.showErrorMessage(retry = false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Changes the text every time, but fades the overlay in only while it is fully transparent.
     */
    internal fun showLoadingMessage(message: String) {
        this.loadingSlowMessage.text = message

        if (this.loadingSlowOverlay.alpha == 0f) {
            this.loadingSlowOverlay.animate()
                .alpha(1f)
                .setDuration(250)
        }
    }

    /**
     * Animates the visible width of loadingBarFill from the stored fraction to the new one over
     * 250 ms by clipping the view to an outline rectangle. For a 600 px bar going from 0.1 to 0.5,
     * the clip grows from 60 to 300 px. The work is posted to the UI thread, so callers on any
     * thread may use it.
     */
    fun setLoadingProgress(progress: Double) {
        runOnUiThread {
            this.loadingBarAnimator?.cancel()
            this.loadingBarAnimator?.removeAllUpdateListeners()
            // Widths are read now, so a call made before layout, while width is 0, animates from 0
            // to 0 px.
            val fromProgress = (this.loadingBarFill.width * this.loadingProgress).toInt()
            val toProgress = (this.loadingBarFill.width * progress).toInt()

            val va = ValueAnimator.ofInt(fromProgress, toProgress)
            va.setDuration(250)
            va.start()

            va.addUpdateListener{
                // Clip the bar to the currently animated width
                this.loadingBarFill.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        // Each frame installs a new provider whose rectangle ends at the animated
                        // pixel width; clipToOutline makes the view draw only inside that
                        // rectangle.
                        outline.setRect(0, 0, it.animatedValue as Int, view.height)
                    }
                }
                this.loadingBarFill.clipToOutline = true

                this.loadingBarFill.visibility = View.VISIBLE
            }
            this.loadingBarAnimator = va

            // Stored at once, so the next call animates from this target even if this animation is
            // cut short.
            this.loadingProgress = progress

            // Only an exact 1.0 cancels the slow-loading and offline watchdogs.
            if(progress==1.0){
                this.loadingSlowTimer?.cancel()
                this.networkSlowTimer?.cancel()
            }
        }
    }

    /**
     * Schedules a reminder when the player is one level below a room-unlocking level and an
     * available ticket would close the XP gap in at most three plays. It returns silently when no
     * player is loaded or level_progression cannot be parsed.
     */
    fun updateProgressNotification() {
        val player = this.player ?: return

        val levelProgression = try {
            Gson().fromJson(
                Firebase.remoteConfig.getString("level_progression"), LevelProgression::class.java
            )
        } catch(exp: Exception) {
            Log.e("SmW", "Could not parse RemoteConfig value for key level_progression")
            null
        } ?: return

        val playerLevel = Player.level(levelProgression, player.xp)

        // Next multiple of 5 strictly above the level: level 9 gives 9 + (5 - 4) = 10, and level
        // 10 gives 15.
        val nextRoomLevel = playerLevel + (5 - playerLevel % 5)

        val rooms = Room.getAll(this)

        // Available tickets: a room above the player's level adds none, and a ticket whose config
        // fails to parse is dropped. A room's last ticket counts only when the roomLastTicket list
        // in the unlockables progress doc holds 1 at that room's index.
        val unlockedTickets = rooms.mapIndexed { i, room ->
            if(playerLevel < room.level) { return@mapIndexed listOf() }

            room.tickets.mapIndexed tmap@{ j, ticketKey ->
                val t = try {
                    Gson().fromJson(
                        Firebase.remoteConfig.getString("ticket_$ticketKey"), TicketConfig::class.java
                    )
                } catch(exp: Exception) {
                    Log.e("SmW", "Could not parse RemoteConfig value for key ticket_$ticketKey")
                    null
                } ?: return@tmap null

                if(j == room.tickets.size - 1) {
                    // A missing progress doc, list or index all give null, which is not 1, so the
                    // last ticket is then left out.
                    val roomLastTicket = player.progress?.find {
                        it.id == Player.Progress.DocId.UNLOCKABLES.value
                    }?.values?.get("roomLastTicket") as List<Int>?
                    if(roomLastTicket?.getOrNull(i) != 1) {
                        return@tmap null
                    }
                }

                return@tmap t
            }.filterNotNull()
        }.flatten()

        val lockedRoom = rooms.find { it.level == nextRoomLevel }

        // Together with nextRoomLevel, this holds only at levels 4, 9, 14 and so on, and only when
        // a room has exactly that next level.
        if (lockedRoom != null &&  nextRoomLevel - playerLevel <= 1) {
            val xpToNextRoom = Player.xpToLevel(levelProgression, nextRoomLevel) - player.xp

            // The first qualifying ticket in room-then-ticket order wins, not the cheapest. With
            // 250 XP still needed, a 100-bet ticket needs ceil(2.5) = 3 plays and qualifies, while
            // a 50-bet ticket needs 5 and is skipped.
            val ticket = unlockedTickets.firstNotNullOfOrNull {
                val playsNeeded = ceil(xpToNextRoom.toDouble() / it.bet).toInt()

                if (playsNeeded > 3) {
                    return@firstNotNullOfOrNull null
                }

                it
            }

            if (ticket != null) {
                val playsNeeded = ceil(xpToNextRoom.toDouble() / ticket.bet).toInt()
                // 1 play reads "once"; 3 plays read "3 more times".
                val countString = if (playsNeeded > 1) "$playsNeeded more times" else "once"

                // Request code 4 identifies this reminder, so a new schedule replaces the pending
                // one. It fires 172,800,000 ms, two days, of elapsed time later, and its tap
                // carries the deepLink open_ticket/<key> back to this activity.
                createTimedNotification(
                    4, 1000 * 60 * 60 * 24 * 2, "You've almost reached ${lockedRoom.name}!",
                    "Play ${ticket.name} $countString to unlock it!",
                    bundleOf("source" to "progressNotification", "deepLink" to "open_ticket/${ticket.key}")
                )
            }
        }
    }

    /**
     * Builds the notification now and posts it later. An AlarmManager alarm on the
     * elapsed-realtime clock, which keeps counting during sleep, wakes the device after period ms
     * and broadcasts the built notification to NotificationPublisher. code is the request code of
     * both PendingIntents, so reusing a code with FLAG_UPDATE_CURRENT swaps in the new extras and
     * the new alarm replaces the old one.
     */
    fun createTimedNotification(code: Int, period: Int, title: String, text: String, contentExtras: Bundle) {
        val ctx = this

        val notif = NotificationCompat.Builder(this, notifChannelId)
            .apply {
                setChannelId(notifChannelId)
                setContentTitle(title)
                setContentText(text)
                setSmallIcon(R.drawable.ic_gift)
                color = 0x9C0100
                setAutoCancel(true)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                priority = NotificationCompat.PRIORITY_HIGH

                setContentIntent(PendingIntent.getActivity(ctx, code, Intent(ctx, MainActivity::class.java).apply {
                    putExtras(contentExtras)
                    // With this action, handleIntent sends the tap to handleCloudMessage, which
                    // passes the extras to the web client.
                    this.action = "internalNotification"
                }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            }.build()

        val notificationIntent = Intent(ctx, NotificationPublisher::class.java).apply {
            // Every scheduled notification is tagged with id 1 under NOTIFICATION_ID, whatever its
            // code.
            putExtra(NotificationPublisher.NOTIFICATION_ID, 1)
            putExtra(NotificationPublisher.NOTIFICATION, notif)
            this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            ctx, code, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val futureInMillis = SystemClock.elapsedRealtime() + period
        // Without an AlarmManager the method returns and nothing is scheduled.
        val alarmManager = getSystemService(ALARM_SERVICE) as? AlarmManager ?: return
        alarmManager[AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis] = pendingIntent

        Log.d("SnW", "Notification $title - $text - $period")
    }

    /**
     * Serves the asset package over HTTP on local port 9000, then points the WebView at its index
     * page. The work runs in a GlobalScope coroutine, and any exception there is reported to
     * Rollbar instead of crashing the app.
     */
    private fun startLocalServer() {
        val port = 9000

        GlobalScope.launch(CoroutineExceptionHandler { _, exception ->
            this@MainActivity.rollbar.error(exception)
        }) {
            // first is the directory served as the site root; second is the index path appended to
            // the local URL.
            val indexURI = assetPackage.indexURI()

            // start(wait = false) returns once the server is running instead of blocking the
            // coroutine, and the stored engine lets onDestroy stop it. CORS allows any origin, and
            // responses are serialised with Gson.
            this@MainActivity.server = embeddedServer(Jetty, port = port, host="localhost") {
                install(CORS) {
                    anyHost()
                }
                install(ContentNegotiation) {
                    gson()
                }
                routing {
                    staticFiles("/", indexURI.first)
                }
            }.start(wait = false) as JettyApplicationEngine

            // WebView calls must run on the main thread, hence the switch before setClientURI.
            withContext(Dispatchers.Main) {
                setClientURI(URI("http://localhost:$port/${indexURI.second}"))
            }
        }
    }

    /**
     * Undoes onCreate's receiver registration. It also stops the local server with zero grace
     * period and zero timeout, so the port is freed without waiting for open requests.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("SnW", "onDestroy")

        unregisterReceiver(messagingServiceReceiver)
        // The local server holds its port; a screen made again starts its own.
        server?.stop(0, 0)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("SnW", "onNewIntent")
        handleIntent(intent)
    }

    /**
     * Routes an intent by its content. A Firebase Dynamic Links payload goes to handleDeepLink on
     * a background coroutine. A local notification tap, the CloudMessagingData action or a
     * google.message_id extra goes to handleCloudMessage. Anything else, and null, is ignored. The
     * link check comes first, so an intent that matches both is treated only as a link.
     */
    fun handleIntent(intent: Intent?) {
        Log.d("SnW", "handleIntent \n $intent \n Action: ${intent?.action} \n DL: ${intent?.extras?.getByteArray(
            "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")} \n CM: ${intent?.extras?.getString("google.message_id")}")

        if (intent == null) return

        if(intent.extras?.getByteArray("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA") != null) {
            GlobalScope.launch {
                handleDeepLink(intent)
            }
        } else if(intent.action == "internalNotification"
            || intent.action == "CloudMessagingData" || intent.extras?.getString("google.message_id") != null) {
            handleCloudMessage(intent)
        }
    }

    /**
     * Tells the web client the login succeeded and logs a login analytics event. Only after that
     * does it record the auth on the loaded player through API; with no player, that step is
     * skipped.
     */
    suspend fun handleAuthSuccess(providerId: String, playerAuth: Player.Auth){
        this.webView.webInterface.sendMsg(
            "functions:authLogin",
            ResponseData(AuthResponse(true, providerId))
        )

        Firebase.analytics.logEvent("login") {
            param("providerId", providerId)
        }

        player?.let {
            API.addPlayerAuth(it, playerAuth)
        }
    }

    /**
     * Reports a failed login on the same functions:authLogin channel, with the method and the
     * exception text in the message.
     */
    fun handleAuthException(method: String, exception: Exception){
        this.webView.webInterface.sendMsg("functions:authLogin", ErrorResponse(
        "Could not login $method - $exception"))
    }

    /**
     * Logout counterpart: confirms on functions:authLogout and removes the provider from the
     * loaded player, if any. No analytics event is logged.
     */
    suspend fun handleUnauthSuccess(providerId: String) {
        this.webView.webInterface.sendMsg(
            "functions:authLogout",
            ResponseData(AuthResponse(true, providerId))
        )

        player?.let {
            API.removePlayerAuth(it, providerId)
        }
    }

    /**
     * Resolves the link and stores it in deepLinkValuePreInit, so a client that initialises later
     * can read it; a client already running also gets link:open at once. A null link leaves the
     * stored value unchanged, and lookup failures are only logged.
     */
    private suspend fun handleDeepLink(intent: Intent){
        try {
            val data = Firebase.dynamicLinks.getDynamicLink(intent).await()
            val link = data.link
            if (link != null) {
                this.webView.webInterface.deepLinkValuePreInit = link.toString()
                if(this.webView.webInterface.didClientInit) {
                    this.webView.webInterface.sendMsg("link:open", JSONObject().put("link", link))
                }
            }

            Log.d("SnW", "getDynamicLink:success $link")
        } catch (exception: Exception) {
            Log.e("SnW", "getDynamicLink:failure", exception)
        }
    }

    /**
     * Extras pass through fromBundle, so only the types it keeps reach the client, and an intent
     * without extras gives an empty map. The data is stored for a later client init and also sent
     * at once as messaging:userInfo if the client is already running.
     */
    private fun handleCloudMessage(intent: Intent) {
        Log.d("SnW", "handle cloud message")

        val data = fromBundle(intent.extras ?: Bundle()).toMap()

        webView.webInterface.messagingValuePreInit = data

        if (webView.webInterface.didClientInit) {
            webView.webInterface.sendMsg("messaging:userInfo", data)
        }
    }

    /**
     * Downloading fills only the first half of the bar: 40% downloaded shows as 0.2.
     */
    internal fun downloadProgress(percent: Double) {
        Log.d("SnW", "Download progress: ${percent * 100}")

        this.setLoadingProgress(percent * .5)
    }

    /**
     * Shows a non-cancelable alert on the UI thread. Retry reloads the last clientURI through
     * setClientURI, which checks the network again and may show this dialog again.
     */
    fun showErrorMessage(title: String = "No Connection",
                         message: String = "Please check your internet connection.", retry: Boolean = true) {
        this.runOnUiThread {
            val alert = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)

            if (retry) {
                alert.setNeutralButton("Retry") { dialog, _ ->
                    // Attempt to re-init the client URI
                    this.setClientURI(this.clientURI)

                    // Dismiss the dialog
                    dialog.dismiss()
                }
            }

            alert.create()
                .show()
        }
    }

    /**
     * Parses a Remote Config value as JSON into T; a parse error is logged and gives null. inline
     * with reified lets T::class.java name the real type at each call site.
     */
    inline fun <reified T> getRemoteConfigJSON(key: String): T? {
        return try {
            Gson().fromJson(Firebase.remoteConfig.getString(key), T::class.java)
        } catch(exp: Exception) {
            Log.e("SmW", "Could not parse RemoteConfig value for key $key")
            null
        }
    }

    /**
     * Outside PRODUCTION the env name is added to the URI as a query, while clientURI keeps the
     * unmodified value for Retry. With no active network the load is skipped, a warning goes to
     * Rollbar and the retryable dialog opens. It calls loadUrl, so it must run on the main thread.
     */
    internal fun setClientURI(value: URI?) {
        val uri = if (this.env != Environment.PRODUCTION && value != null) {
            value.resolve("?env=${this.env.str}")
        } else {
            value
        }

        this.clientURI = value

        // Only load when the default connection is available
        val cmgr = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager

        // activeNetwork is null when there is no default network; this only checks that one
        // exists, not that it reaches the internet.
        if(cmgr?.activeNetwork == null) {
            this.rollbar.log("No active network", Level.WARNING)
            this.showErrorMessage()
            return
        }

        this.webView.loadUrl(uri.toString())
    }

}

/**
 * Copies a JSONObject into a Bundle by matching each value's runtime class name. Nested objects
 * become nested Bundles through recursion, and any other type, such as a JSONArray or JSON null,
 * is skipped. A null object gives an empty Bundle.
 */
@Throws(JSONException::class)
fun fromJSONObject(obj: JSONObject?) : Bundle {
    val bundle = Bundle()
    if (obj == null) {
        return bundle
    }
    for (key in obj.keys()) {
        val value = obj.get(key)
        when(value.javaClass.simpleName) {
            "String" -> bundle.putString(key, value as String)
            "Integer" -> bundle.putInt(key, value as Int)
            "Long" -> bundle.putLong(key, value as Long)
            "Float" -> bundle.putFloat(key, value as Float)
            "Boolean" -> bundle.putBoolean(key, value as Boolean)
            "JSONObject" -> bundle.putBundle(key, fromJSONObject(value as JSONObject))
            "Double" -> bundle.putDouble(key, value as Double)
            else -> {}
        }
    }
    return bundle
}

/**
 * String, string-list, boolean, int and double values are copied; other types are skipped.
 */
fun fromBundle(bundle: Bundle) : JSONObject {
    val json = JSONObject()
    // The checks run in order: String first, then a string ArrayList, then a boxed primitive.
    // getString and getStringArrayList return null for a value of another type, so each key falls
    // through until one matches, and a Long or Float value matches none and is left out.
    for (key in bundle.keySet()) {
        val string = bundle.getString(key)
        if (string != null) {
            json.put(key, string)
            continue
        }
        val stringArrayList = bundle.getStringArrayList(key)
        if (stringArrayList != null) {
            json.put(key, stringArrayList)
            continue
        }
        // Booleans, ints and doubles are copied as they are.
        @Suppress("DEPRECATION")
        val value = bundle.get(key)
        if (value is Boolean || value is Int || value is Double) {
            json.put(key, value)
        }
    }
    return json
}
