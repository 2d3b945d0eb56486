/*
 * Forwards each broadcast it receives, including a null intent, to MainActivity.handleIntent on
 * the activity it was built with.
 */
package com.cymetor.scratchnwinlotto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class FGMessagingServiceReceiver(private val mActivity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("SnW", "onReceive")
        mActivity.handleIntent(intent)
    }
}
