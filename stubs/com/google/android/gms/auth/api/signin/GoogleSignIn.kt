// Stands in for Google Sign-In's GoogleSignIn: builds the client and reads the account from the sign-in screen's result (recorded for Firebase Auth under its id token).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.UserInfo
import com.google.firebase.auth.issuedAccounts

/**
 * The result Intent carries the account in the extras "id" (required), "token" (id token),
 * "email", "first_name", "last_name" (joined by a space into the display name) and "photo" (URL).
 */
object GoogleSignIn {
    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra("id") ?: return Tasks.forException(ApiException(Status.RESULT_INTERNAL_ERROR))
        val name = listOfNotNull(data.getStringExtra("first_name"), data.getStringExtra("last_name")).joinToString(" ")
        val account = GoogleSignInAccount(id, data.getStringExtra("token"), data.getStringExtra("email"),
            name.ifEmpty { null }, data.getStringExtra("photo")?.let(Uri::parse))
        account.idToken?.let { issuedAccounts["google.com/$it"] = UserInfo("google.com", id, account.displayName, account.photoUrl, account.email, null) }
        return Tasks.forResult(account)
    }
}
