// Stands in for AppsFlyer's purchase validation listener.
package com.appsflyer

interface AppsFlyerInAppPurchaseValidatorListener {
    fun onValidateInApp()
    fun onValidateInAppFailure(error: String?)
}
