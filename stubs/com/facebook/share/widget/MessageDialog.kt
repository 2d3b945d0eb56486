// Stands in for the Facebook SDK's MessageDialog: no Messenger app here, so canShow is false; show hands the link to Messenger's send intent.
package com.facebook.share.widget

import android.app.Activity
import android.content.Intent
import com.facebook.share.model.ShareLinkContent

object MessageDialog {
    @JvmStatic
    fun canShow(contentType: Class<*>) = false

    @JvmStatic
    fun show(activity: Activity, content: ShareLinkContent) = activity.startActivity(
        Intent(Intent.ACTION_SEND).setPackage("com.facebook.orca").setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, content.contentUrl.toString()))
}
