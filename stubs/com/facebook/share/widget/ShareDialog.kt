// Stands in for the Facebook SDK's ShareDialog: no Facebook app here, so canShow is false; show hands the link to Facebook's send intent.
package com.facebook.share.widget

import android.app.Activity
import android.content.Intent
import com.facebook.share.model.ShareLinkContent

object ShareDialog {
    @JvmStatic
    fun canShow(contentType: Class<*>) = false

    @JvmStatic
    fun show(activity: Activity, content: ShareLinkContent) = activity.startActivity(
        Intent(Intent.ACTION_SEND).setPackage("com.facebook.katana").setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, content.contentUrl.toString()))
}
