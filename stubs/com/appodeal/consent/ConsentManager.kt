// Stands in for Appodeal's consent manager: no consent form is reached from here, so an update with an app key settles consent as not required.
package com.appodeal.consent

import android.os.Handler
import android.os.Looper

object ConsentManager {
    enum class Status { Unknown, NotRequired }

    @Volatile private var status = Status.Unknown

    fun getStatus() = status

    fun requestConsentInfoUpdate(parameters: ConsentUpdateRequestParameters, callback: ConsentInfoUpdateCallback) {
        val error = update(parameters.appKey)
        Handler(Looper.getMainLooper()).post { if (error == null) callback.onUpdated() else callback.onFailed(error) }
    }

    internal fun update(appKey: String): ConsentManagerError? {
        if (appKey.isBlank()) return ConsentManagerError("App key is missing")
        status = Status.NotRequired
        return null
    }
}
