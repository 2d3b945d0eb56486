// Stands in for Appodeal's consent update request.
package com.appodeal.consent

import android.content.Context

class ConsentUpdateRequestParameters(
    val context: Context,
    val appKey: String,
    val tagForUnderAgeOfConsent: Boolean,
    val sdk: String,
    val sdkVersion: String
)
