/*
 * Extension handlers on FGWebAppInterface answer messages from the web game, and a few top-level
 * handlers forward analytics and topic calls straight to Firebase. Startup runs in one IO
 * coroutine: it syncs the Kronos clock, starts Appodeal rewarded video, ensures a Firebase user,
 * shares its uid with OneSignal, Rollbar, Analytics and Appodeal, fetches remote config, then
 * sends one "initialize" message. That message carries stored game data, window size and any deep
 * link or messaging value held in deepLinkValuePreInit and messagingValuePreInit. Input fields
 * that are missing or of the wrong type are treated as absent, so most handlers do nothing or send
 * an error reply.
 */
package com.cymetor.scratchnwinlotto

import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import androidx.lifecycle.Lifecycle
import com.appodeal.ads.Appodeal
import com.appodeal.ads.utils.Log
import com.appodeal.consent.ConsentManager
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.auth.auth
import com.google.firebase.messaging.messaging
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lyft.kronos.AndroidClockFactory
import com.onesignal.OneSignal
import com.rollbar.api.payload.data.Level
import com.rollbar.api.payload.data.Person
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

// Handlers that the web app interface calls for the game: initialization,
// readiness, login and logout, storage, analytics and messaging topic
// subscriptions.
//<editor-fold desc="init">
fun FGWebAppInterface.onSupportsCompressedTextures(content: JSONObject?) {
    // getBoolean throws when "astc" is missing or not a boolean, and the catch turns that into
    // false; null content also gives false.
    val hasASTC = try {
        content?.getBoolean("astc") ?: false
    } catch (e: java.lang.Exception) {
        false
    }

    mActivity.supportsCompressedTextures = hasASTC
}

fun FGWebAppInterface.onInitialize() {
    GlobalScope.launch(Dispatchers.IO) {
        try {
            val clock = AndroidClockFactory.createKronosClock(mActivity)
            mActivity.kronosClock = clock
            // A failed sync throws, so the whole startup ends in the catch below and the game
            // never receives "initialize".
            val clockSyncSuccess = clock.sync()
            if (!clockSyncSuccess) throw Exception("Could not synchronize Kronos clock")

            Appodeal.setLogLevel(Log.LogLevel.verbose)
            if (mActivity.env == Environment.DEV) {
                Appodeal.setTesting(true)
            }

            val appKey = mActivity.getString(R.string.appodeal_app_key)
            // The callback only logs; caching at the next step is requested without waiting for
            // initialization to finish.
            Appodeal.initialize(
                mActivity,
                appKey,
                Appodeal.REWARDED_VIDEO
            ) { _ ->
                android.util.Log.d(
                    "SnW",
                    "Appodeal SDK initialization finished. Consent: ${ConsentManager.getStatus()}"
                )
            }
            Appodeal.cache(mActivity, Appodeal.REWARDED_VIDEO)

            // Anonymous sign-in happens only when no user exists, and await suspends this
            // coroutine until it completes; a failure throws into the catch.
            if (Firebase.auth.currentUser == null) Firebase.auth.signInAnonymously().await()
            val authUser = Firebase.auth.currentUser ?: throw Exception("Auth user is not available")

            // The token request runs on its own and its result is not used in the init event.
            authUser.getIdToken(false).addOnCompleteListener { task ->
                // A failed request has no result to read.
                val idToken: String? = if (task.isSuccessful) task.result?.token else null
                // The token is a credential, so only whether one was received is logged
                android.util.Log.d("SnW", " Firebase ID Token: ${if (idToken != null) "[redacted]" else null}")
            }

            OneSignal.login(authUser.uid)

            mActivity.rollbar.configure {
                it.person {
                    Person.Builder()
                        .id(authUser.uid)
                        .build()
                }.build()
            }

            Firebase.analytics.setUserId(authUser.uid)
            Appodeal.setUserId(authUser.uid)

            Firebase.remoteConfig.fetchAndActivate().await()
            val config = JsonObject()
            // Each value's text is parsed as JSON so the game gets typed values; for example "5"
            // arrives as the number 5 rather than a string.
            Firebase.remoteConfig.all.forEach {
                config.add(it.key, JsonParser.parseString(it.value.asString()))
            }

            val authInit = InitResponse.Auth()
            val storageInit = mActivity.gameData.getAll()
            val bundleInit = InitResponse.AppBundle(
                mActivity.packageName,
                BuildConfig.VERSION_NAME)
            // Consent counts as determined unless the status is the first one
            val trackingConsentDetermined = ConsentManager.getStatus().ordinal != 0
            val initEvent = InitResponse(
                authInit,
                config,
                storageInit,
                null,
                null,
                "android",
                bundleInit,
                null,
                trackingConsentDetermined,
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE.toString()
            )

            // Copying to a local allows the null check on a mutable property, and clearing it
            // afterwards means the pending link is delivered only once.
            val dlVal = deepLinkValuePreInit
            if (dlVal != null) {
                initEvent.deepLink = mapOf("link" to dlVal)
                deepLinkValuePreInit = null
            }

            val msgVal = messagingValuePreInit
            if (msgVal != null) {
                initEvent.messaging = msgVal
                messagingValuePreInit = null
            }

            // Zero placeholders make sure the window object exists; the branches below fill in
            // frame width and height.
            initEvent.window = InitResponse.Window(
                frame = InitResponse.Window.Frame(0, 0),
                origin = InitResponse.Window.Origin(0, 0),
                insets = InitResponse.Window.Insets(0, 0, 0, 0)
            )

            // On API 30 and later, the bottom tappable-element inset is subtracted from the window
            // bounds, e.g. a 2400 px high window with a 126 px navigation bar reports 2274; older
            // versions use display metrics unchanged.
            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                initEvent.window?.frame?.width = mActivity.windowManager.currentWindowMetrics.bounds.width()
                initEvent.window?.frame?.height = mActivity.windowManager.currentWindowMetrics.bounds.height()

                val wi = mActivity.window.decorView.rootView.rootWindowInsets.getInsets(WindowInsets.Type.tappableElement())
                initEvent.window?.frame?.height = (initEvent.window?.frame?.height ?: 0) - wi.bottom
            } else {
                val display = DisplayMetrics()
                @Suppress("DEPRECATION")
                mActivity.windowManager.defaultDisplay.getMetrics(display)
                initEvent.window?.frame?.width = display.widthPixels
                initEvent.window?.frame?.height = display.heightPixels
            }

            sendMsg("initialize", initEvent)
            // Set only after the message is sent, so a failure anywhere above leaves it unchanged.
            didClientInit = true
        } catch (e: java.lang.Exception) {
            mActivity.rollbar.log("Could not initialize app ${e.localizedMessage}", Level.CRITICAL)
            mActivity.showErrorMessage("Unknown Error", "Please try closing and re-opening app.", false)
        }
    }
}

fun FGWebAppInterface.onGameReady() {
    // If the activity is not yet resumed, the flag records that the web view must be reloaded
    // later.
    if (!mActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) webViewNeedsReload = true

    mActivity.setLoadingProgress(1.0)
    // The launch intent is handled only now, when the game can react to it.
    mActivity.handleIntent(mActivity.intent)

    mActivity.runOnUiThread {
        // The web view fades in over 500 ms, and the splash is hidden only when the animation
        // ends, so the screen is never blank.
        mActivity.webView.alpha = 0f;
        mActivity.webView.visibility = View.VISIBLE
        mActivity.webView.animate().alpha(1f).setDuration(500L).withEndAction {
            mActivity.splashGroup.visibility = View.INVISIBLE
        };
    };
}
//</editor-fold>

//<editor-fold desc="auth">
fun FGWebAppInterface.onAuthLogin(content: JSONObject?) {
    val providerId = try {
        content?.getString("providerId")
    } catch (e: java.lang.Exception) {
        null
    }

    // A missing or non-string providerId gets an error reply on the same channel the login result
    // uses.
    if (providerId == null) {
        sendMsg(
            "functions:authLogin",
            ErrorResponse("Provider ID must be specified.")
        )
        return
    }

    when (providerId) {
        "google.com" -> {
            mActivity.auth.initiateGoogleLogin(mContext)
        }
        "facebook.com" -> {
            // Missing or invalid permissions fall back to an empty array, so Facebook login
            // proceeds with no permissions requested.
            val permissions = try {
                content?.getJSONArray("permissions") ?: JSONArray()
            } catch (e: java.lang.Exception) {
                JSONArray()
            }

            mActivity.auth.initiateFacebookLogin(List(permissions.length()) {
                permissions[it] as String
            })
        }
        else -> {
            // Unknown providers get an error reply instead of starting any login flow.
            sendMsg(
                "functions:authLogin",
                ErrorResponse("Provider ID $providerId is not supported on this device.")
            )
        }
    }
}

fun FGWebAppInterface.onAuthLogout(content: JSONObject?) {
    val providerId = try {
        content?.getString("providerId")
    } catch (e: java.lang.Exception) {
        null
    }

    if (providerId == null) {
        sendMsg(
            "functions:authLogout",
            ErrorResponse("Provider ID must be specified.")
        )
        return
    }

    // Unlinking runs in a coroutine without waiting, and this handler sends no reply itself.
    GlobalScope.launch { mActivity.auth.unlinkAuth(providerId) }
}
//</editor-fold>

//<editor-fold desc="storage">
fun FGWebAppInterface.onStorageUpdate(content: JSONObject?) {
    if (content == null) return

    // Each top-level key is upserted with its JSON value as is, so keys not present in content
    // keep their stored values.
    for (key in content.keys() ?: return) {
        mActivity.gameData.upsert(key, content.get(key))
    }
}

fun FGWebAppInterface.onStorageDelete(content: JSONObject?) {
    if (content == null) return

    // getString throws when "key" is missing, and that exception is logged to Rollbar as a
    // warning.
    try { mActivity.gameData.deleteByKey(content.getString("key") ?: return) }
    catch (e: java.lang.Exception) { mActivity.rollbar.log(e, Level.WARNING) }
}
//</editor-fold>

//<editor-fold desc="analytics">
fun onAnalyticsLogEvent(content: JSONObject?) {
    // A name is required; missing or invalid params fall back to fromJSONObject(null).
    val name = try { content?.getString("name") } catch (e: java.lang.Exception) { null } ?: return
    val params = fromJSONObject(try { content?.getJSONObject("params") } catch (e: java.lang.Exception) { null })
    Firebase.analytics.logEvent(name, params)
}

fun onAnalyticsSetUserProperty(content: JSONObject?) {
    val name = try { content?.getString("name") } catch (e: java.lang.Exception) { null } ?: return
    // Both name and value are required; if either is missing, no property is set.
    val value = try { content?.getString("value") } catch (e: java.lang.Exception) { null } ?: return
    Firebase.analytics.setUserProperty(name, value)
}
//</editor-fold>

//<editor-fold desc="messaging">
fun onMsgSub(content: JSONObject?) {
    Firebase.messaging.subscribeToTopic(
        try { content?.getString("topic") } catch (e: java.lang.Exception) { null } ?: return
    )
}

fun onMsgUnsub(content: JSONObject?) {
    Firebase.messaging.unsubscribeFromTopic(
        try { content?.getString("topic") } catch (e: java.lang.Exception)  { null } ?: return
    )
}
//</editor-fold>
