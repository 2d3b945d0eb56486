// Stands in for Appodeal's consent update callback.
package com.appodeal.consent

interface ConsentInfoUpdateCallback {
    fun onUpdated()
    fun onFailed(error: ConsentManagerError)
}
