// Stands in for the Facebook SDK's CallbackManager: hands a sign-in screen's result to the callback registered for its request code.
package com.facebook

import android.content.Intent

class CallbackManager private constructor() {
    internal val callbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        callbacks[requestCode]?.invoke(resultCode, data) != null

    object Factory {
        @JvmStatic
        fun create() = CallbackManager()
    }
}
