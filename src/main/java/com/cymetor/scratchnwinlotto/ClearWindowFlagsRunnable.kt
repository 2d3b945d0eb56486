/*
 * Runnable that clears FLAG_KEEP_SCREEN_ON on the window of the activity held by webAppInterface.
 */
package com.cymetor.scratchnwinlotto

import android.view.WindowManager

internal class ClearWindowFlagsRunnable(
    private val webAppInterface: FGWebAppInterface
) : Runnable {
    override fun run() {
        webAppInterface.mActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
