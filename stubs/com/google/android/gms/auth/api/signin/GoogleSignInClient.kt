// Stands in for Google Sign-In's GoogleSignInClient: the Intent that starts the sign-in screen.
package com.google.android.gms.auth.api.signin

import android.content.Intent

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    /**
     * Action [SIGN_IN_ACTION]; the extras say what the screen is asked for: "server_client_id"
     * (set when an id token is asked) and "request_email".
     */
    val signInIntent: Intent
        get() = Intent(SIGN_IN_ACTION).putExtra("server_client_id", options.serverClientId)
            .putExtra("request_email", options.requestEmail)

    companion object {
        const val SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    }
}
