/*
 * Forwards each ad revenue report from Appodeal to Firebase Analytics as an ad impression event.
 */
package com.cymetor.scratchnwinlotto

import com.appodeal.ads.revenue.AdRevenueCallbacks
import com.appodeal.ads.revenue.RevenueInfo
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.google.firebase.analytics.logEvent

class AppodealRevenueCallback: AdRevenueCallbacks {
    override fun onAdRevenueReceive(revenueInfo: RevenueInfo) {
        // Maps the revenue report onto the standard ad impression parameters; value and currency
        // are sent exactly as Appodeal reports them, with no conversion or rounding.
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION) {
            param("ad_platform", revenueInfo.platform)
            param("source", revenueInfo.networkName)
            param(FirebaseAnalytics.Param.AD_FORMAT, revenueInfo.adTypeString)
            param(FirebaseAnalytics.Param.AD_UNIT_NAME, revenueInfo.adUnitName)
            param(FirebaseAnalytics.Param.VALUE, revenueInfo.revenue)
            param(FirebaseAnalytics.Param.CURRENCY, revenueInfo.currency)
        }
    }
}
