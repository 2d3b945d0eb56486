// Stands in for Appodeal's ad revenue callback.
package com.appodeal.ads.revenue

interface AdRevenueCallbacks {
    fun onAdRevenueReceive(revenueInfo: RevenueInfo)
}
