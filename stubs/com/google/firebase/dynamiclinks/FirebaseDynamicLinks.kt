// Stands in for Firebase Dynamic Links: short links are the domain prefix plus a code derived from the long link; an incoming link is the UTF-8 text in the intent's dynamic-link extra.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.task
import java.security.MessageDigest
import java.util.Base64

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseApp.instance.service(FirebaseDynamicLinks::class.java) { FirebaseDynamicLinks() }

class FirebaseDynamicLinks internal constructor() {
    /**
     * Firebase gives a null result when the intent carries no dynamic link; this stub always gives
     * data, with link null in that case.
     */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData> = task {
        PendingDynamicLinkData(intent.getByteArrayExtra(EXTRA_DYNAMIC_LINK_DATA)?.let { Uri.parse(String(it, Charsets.UTF_8)) })
    }
}

private const val EXTRA_DYNAMIC_LINK_DATA = "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA"

class PendingDynamicLinkData internal constructor(val link: Uri?)

class ShortDynamicLink internal constructor(val shortLink: Uri?) {
    object Suffix {
        const val SHORT = 2
    }
}

object DynamicLink {
    class Builder internal constructor() {
        var link: Uri? = null
        var domainUriPrefix: String? = null
        internal val parameters = LinkedHashMap<String, String>()
    }

    class AndroidParameters {
        class Builder internal constructor()
    }

    class IosParameters {
        class Builder internal constructor() {
            var appStoreId: String? = null
        }
    }

    class SocialMetaTagParameters {
        class Builder internal constructor() {
            var title: String? = null
            var description: String? = null
            var imageUrl: Uri? = null
        }
    }
}

fun DynamicLink.Builder.androidParameters(packageName: String, init: DynamicLink.AndroidParameters.Builder.() -> Unit) {
    DynamicLink.AndroidParameters.Builder().init()
    parameters["apn"] = packageName
}

fun DynamicLink.Builder.iosParameters(bundleId: String, init: DynamicLink.IosParameters.Builder.() -> Unit) {
    val ios = DynamicLink.IosParameters.Builder().apply(init)
    parameters["ibi"] = bundleId
    ios.appStoreId?.let { parameters["isi"] = it }
}

fun DynamicLink.Builder.socialMetaTagParameters(init: DynamicLink.SocialMetaTagParameters.Builder.() -> Unit) {
    val social = DynamicLink.SocialMetaTagParameters.Builder().apply(init)
    social.title?.let { parameters["st"] = it }
    social.description?.let { parameters["sd"] = it }
    social.imageUrl?.let { parameters["si"] = it.toString() }
}

// The long link carries every parameter; the same long link always gives the same short link (8 characters for SHORT, 17 otherwise).
fun FirebaseDynamicLinks.shortLinkAsync(suffix: Int, init: DynamicLink.Builder.() -> Unit): Task<ShortDynamicLink> = task {
    val builder = DynamicLink.Builder().apply(init)
    val prefix = requireNotNull(builder.domainUriPrefix) { "domainUriPrefix is required" }.trimEnd('/')
    val longLink = Uri.parse(prefix).buildUpon()
        .appendQueryParameter("link", requireNotNull(builder.link) { "link is required" }.toString())
        .apply { builder.parameters.forEach { (k, v) -> appendQueryParameter(k, v) } }
        .build().toString()
    val digest = MessageDigest.getInstance("SHA-256").digest(longLink.toByteArray())
    // The service makes SHORT codes as short as it can, often four characters, and keeps them
    // resolvable; here both lengths are fixed slices of a hash.
    ShortDynamicLink(Uri.parse("$prefix/" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        .take(if (suffix == ShortDynamicLink.Suffix.SHORT) 8 else 17)))
}
