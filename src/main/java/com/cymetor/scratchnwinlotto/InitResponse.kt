/*
 * Holds a startup payload as nested value types: sign-in providers, Gson JSON trees for remote
 * config and game data, optional deep-link and messaging maps, app bundle identity, window
 * geometry and a tracking-consent flag.
 */
package com.cymetor.scratchnwinlotto

import com.google.gson.JsonObject
import java.net.URL

/**
 * deepLink, messaging and window are var and default to null, so they can be set after
 * construction; platform defaults to "android".
 */
data class InitResponse(
    val auth: Auth,
    val remoteConfig: JsonObject,
    val gameData: JsonObject,
    var deepLink: Map<String, Any>? = null,
    var messaging: Map<String, Any>? = null,
    val platform: String = "android",
    val bundle: AppBundle,
    var window: Window? = null,
    val trackingConsentDetermined: Boolean,
    val wrapperVersion: String?,
    val wrapperBuild: String?
) {
    data class Auth(
        val providers: List<Provider>? = null
    ) {
        data class Provider(
            val providerId: String,
            val uid: String,
            val displayName: String?,
            val photoURL: URL?,
            val email: String?,
            val phoneNumber: String?
        )
    }

    data class AppBundle(val id: String, val version: String)

    data class Window(val frame: Frame, val origin: Origin, val insets: Insets) {
        /**
         * Frame and Insets have var fields and can be changed in place, while Origin is read-only.
         */
        data class Frame(var width: Int, var height: Int)
        data class Origin(val x: Int, val y: Int)
        data class Insets(var top: Int, var right: Int, var bottom: Int, var left: Int)
    }
}
