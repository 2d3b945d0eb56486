/*
 * Configures a WebView tied to a MainActivity: it turns on JavaScript, exposes an
 * FGWebAppInterface to page scripts, and sends every new-window request from the page to an
 * outside app instead of showing it here. The three constructors repeat the same setup, and each
 * skips it in the layout editor, so any change must be made in all three. When a page opens a
 * window, a fresh WebView that is never added to a layout is handed back to the engine. The first
 * page start in that WebView is routed by scheme: fb links go to the Facebook app or to their
 * fallback, and all other links go to whatever app handles them.
 */
package com.cymetor.scratchnwinlotto

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class FGWebView : WebView {

    /**
     * Assigned only outside edit mode, so reading it in the layout editor throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webInterface: FGWebAppInterface
    
    constructor(context: Context) : super(context) {
        if (!isInEditMode) {
            // Precondition: the view must be created with a MainActivity as its context, for
            // example by inflating it in that activity's layout; any other context type throws
            // ClassCastException here.
            var activity = getContext() as MainActivity
            webInterface = FGWebAppInterface(getContext(), activity)

            webChromeClient = object : WebChromeClient() {
                // Called when a page runs window.open or follows a target=_blank link, and only
                // because multiple-window support is enabled below; the engine then waits for a
                // WebView in resultMsg.
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {

                    // This WebView serves only to catch the popup's URL: its onPageStarted fires
                    // as the load begins and launches an intent, and nothing in it is ever
                    // displayed.
                    val newWebView = WebView(activity)
                    newWebView.webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                            var urlUri = Uri.parse(url)
                            if (urlUri.scheme == "fb") {
                                // For an opaque URI with no slashes after the scheme,
                                // getQueryParameter throws, and the link is dropped without
                                // launching anything; a missing fallback parameter yields null
                                // instead.
                                var fallback_url = try {
                                    urlUri.getQueryParameter("fallback")
                                } catch (e: Exception) {
                                    return
                                }
                                try {
                                    // getPackageInfo throws NameNotFoundException when the
                                    // Facebook app is absent, and that exception is what picks the
                                    // fallback branch below.
                                    val packageInfo =
                                        this@FGWebView.context.packageManager.getPackageInfo(
                                            "com.facebook.katana",
                                            0
                                        )
                                    // Facebook app builds from 3002850 on open the fallback link through facewebmodal
                                    val modalUri = if (packageInfo.versionCode >= 3002850) {
                                        Uri.parse("fb://facewebmodal/f?href=$fallback_url")
                                    } else {
                                        // Older builds receive the original fb URI unchanged.
                                        urlUri
                                    }
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = modalUri
                                    // CATEGORY_BROWSABLE limits the targets to activities that
                                    // declare they can be opened from a browser link.
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    activity.startActivity(intent)
                                } catch (e: PackageManager.NameNotFoundException) {
                                    Log.d("SnW", "Facebook app not installed")
                                    // Without the Facebook app, the fallback link is opened in
                                    // whatever app claims it, typically a browser.
                                    val intent =
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(fallback_url)
                                        )
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    // If no app can open the fallback, the failure is swallowed
                                    // and the user gets no feedback.
                                    try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                }
                            } else {
                                // Launch other links
                                val intent = Intent(Intent.ACTION_VIEW, urlUri)
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                // A link that no installed app opens (such as about:blank) is left.
                                try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) {}
                            }
                        }
                    }
                    // The engine puts a WebViewTransport in resultMsg.obj; the new WebView must be
                    // set on it before sendToTarget, and a null message throws
                    // NullPointerException.
                    val transport = resultMsg!!.obj as WebView.WebViewTransport
                    transport.webView = newWebView
                    resultMsg.sendToTarget()
                    // Returning true tells the engine that a window was created and delivered
                    // through the transport.
                    return true
                }
            }
            // JavaScript must be on for the page scripts and for the interface added below.
            settings.javaScriptEnabled = true
            // This lets scripts open windows without a user gesture, so those calls also reach
            // onCreateWindow.
            settings.javaScriptCanOpenWindowsAutomatically = true
            // Without this, onCreateWindow is never called and target=_blank links load inside
            // this view instead.
            settings.setSupportMultipleWindows(true)
            settings.allowFileAccess = true

            // Scripts reach the interface as window.android; only its methods annotated with
            // @JavascriptInterface are visible, and only in pages loaded after this call.
            addJavascriptInterface(webInterface, "android")

            // setWebContentsDebuggingEnabled is static, so in any environment other than
            // PRODUCTION it opens DevTools debugging for every WebView in the process, and nothing
            // here turns it off again.
            if(activity.env != Environment.PRODUCTION) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }
    }
    /**
     * This is the constructor used for XML inflation; its body matches the one-argument
     * constructor line for line, so keep the two in step.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            // This cast needs a MainActivity context, as in the first constructor.
            var activity = getContext() as MainActivity
            webInterface = FGWebAppInterface(getContext(), activity)

            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {

                    val newWebView = WebView(activity)
                    newWebView.webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                            var urlUri = Uri.parse(url)
                            // fb links follow the same routing as in the first constructor.
                            if (urlUri.scheme == "fb") {
                                var fallback_url = try {
                                    urlUri.getQueryParameter("fallback")
                                } catch (e: Exception) {
                                    return
                                }
                                try {
                                    val packageInfo =
                                        this@FGWebView.context.packageManager.getPackageInfo(
                                            "com.facebook.katana",
                                            0
                                        )
                                    // Facebook app builds from 3002850 on open the fallback link through facewebmodal
                                    val modalUri = if (packageInfo.versionCode >= 3002850) {
                                        Uri.parse("fb://facewebmodal/f?href=$fallback_url")
                                    } else {
                                        urlUri
                                    }
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = modalUri
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    activity.startActivity(intent)
                                } catch (e: PackageManager.NameNotFoundException) {
                                    Log.d("SnW", "Facebook app not installed")
                                    val intent =
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(fallback_url)
                                        )
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                }
                            } else {
                                // Launch other links
                                val intent = Intent(Intent.ACTION_VIEW, urlUri)
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                // A link that no installed app opens (such as about:blank) is left.
                                try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) {}
                            }
                        }
                    }
                    // The transport handshake here needs the same order as above: set the WebView,
                    // then send the message.
                    val transport = resultMsg!!.obj as WebView.WebViewTransport
                    transport.webView = newWebView
                    resultMsg.sendToTarget()
                    return true
                }
            }
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            settings.allowFileAccess = true

            addJavascriptInterface(webInterface, "android")

            // This is the same process-wide debugging switch as in the first constructor.
            if(activity.env != Environment.PRODUCTION) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }
    }
    /**
     * This constructor applies a default style attribute and otherwise repeats the same setup.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (!isInEditMode) {
            var activity = getContext() as MainActivity
            webInterface = FGWebAppInterface(getContext(), activity)

            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {

                    val newWebView = WebView(activity)
                    newWebView.webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                            var urlUri = Uri.parse(url)
                            if (urlUri.scheme == "fb") {
                                var fallback_url = try {
                                    // Opaque fb URIs end here without any launch.
                                    urlUri.getQueryParameter("fallback")
                                } catch (e: Exception) {
                                    return
                                }
                                try {
                                    val packageInfo =
                                        this@FGWebView.context.packageManager.getPackageInfo(
                                            "com.facebook.katana",
                                            0
                                        )
                                    // Facebook app builds from 3002850 on open the fallback link through facewebmodal
                                    val modalUri = if (packageInfo.versionCode >= 3002850) {
                                        Uri.parse("fb://facewebmodal/f?href=$fallback_url")
                                    } else {
                                        urlUri
                                    }
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = modalUri
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    activity.startActivity(intent)
                                } catch (e: PackageManager.NameNotFoundException) {
                                    Log.d("SnW", "Facebook app not installed")
                                    val intent =
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(fallback_url)
                                        )
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                }
                            } else {
                                // Launch other links
                                val intent = Intent(Intent.ACTION_VIEW, urlUri)
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                // A link that no installed app opens (such as about:blank) is left.
                                try { activity.startActivity(intent) } catch (e: ActivityNotFoundException) {}
                            }
                        }
                    }
                    // The WebView must be set on the transport before the message is sent.
                    val transport = resultMsg!!.obj as WebView.WebViewTransport
                    transport.webView = newWebView
                    resultMsg.sendToTarget()
                    return true
                }
            }
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            settings.allowFileAccess = true

            addJavascriptInterface(webInterface, "android")

            if(activity.env != Environment.PRODUCTION) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }
    }

    // Nothing is drawn in edit mode
    override fun onDraw(canvas: Canvas) {
        // Outside the layout editor, drawing is left entirely to WebView.
        if (!isInEditMode)
            super.onDraw(canvas)
    }
}
