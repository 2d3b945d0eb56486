// Stands in for Appodeal's report of one ad's revenue.
package com.appodeal.ads.revenue

class RevenueInfo(
    val platform: String,
    val networkName: String,
    val adTypeString: String,
    val adUnitName: String,
    val revenue: Double,
    val currency: String
)
