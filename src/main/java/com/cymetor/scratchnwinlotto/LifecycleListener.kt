package com.cymetor.scratchnwinlotto

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.Firebase
import com.google.firebase.database.database
import com.onesignal.OneSignal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LifecycleListener: DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Only MainActivity owners are handled.
        val activity = owner as? MainActivity ?: return

        // Resume music
        activity.audioPlayer.resume()

        // Reload the web view if it was flagged for it
        val webViewApp = activity.webView.webInterface
        if (webViewApp.webViewNeedsReload) {
            activity.webView.reload()
            webViewApp.webViewNeedsReload = false
        }

        // Add the RTDB BigHit Feed handler back
        activity.rtdbBigHitsFeedObserver?.let {
            // Re-adds the feed handler that onPause removed, but only when an observer exists.
            webViewApp.addBigHitFeedHandler()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        val activity = owner as? MainActivity ?: return

        // Pause music
        activity.audioPlayer.pause()

        activity.player?.let {
            // Tag user with latest coin count
            OneSignal.User.addTag("coins", it.coins.toString())
        }

        // History is committed off the main thread. player is read when the coroutine runs, not at
        // pause time.
        GlobalScope.launch(Dispatchers.IO) {
            activity.player?.commitHistory()
        }

        // Remove the RTDB BigHit Feed handler
        activity.rtdbBigHitsFeedObserver?.let {
            val database = Firebase.database.reference
            database.child("bigHitFeed").removeEventListener(it)
        }
    }
}
