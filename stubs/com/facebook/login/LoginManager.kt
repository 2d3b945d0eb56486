// Stands in for the Facebook SDK's LoginManager: login starts a sign-in screen through the activity's result registry; its result reaches the callback registered on the CallbackManager (the account recorded for Firebase Auth under its token).
package com.facebook.login

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContracts
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.google.firebase.auth.UserInfo
import com.google.firebase.auth.issuedAccounts

/**
 * The sign-in screen is an Intent with action [LOGIN_ACTION] and the asked permissions in the
 * string-list extra "permissions". Its result: RESULT_OK with the extras "token" (access token),
 * "id", "first_name", "last_name" signs in; any other result code is a cancel.
 */
class LoginManager private constructor() {

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.callbacks[REQUEST_CODE] = { resultCode, data ->
            val token = data?.getStringExtra("token")
            when {
                resultCode != Activity.RESULT_OK -> callback.onCancel()
                token == null -> callback.onError(FacebookException("The login result carries no access token."))
                else -> {
                    val profile = Profile(data.getStringExtra("id"), data.getStringExtra("first_name"), data.getStringExtra("last_name"))
                    Profile.current = profile
                    val name = listOfNotNull(profile.firstName, profile.lastName).joinToString(" ").ifEmpty { null }
                    profile.id?.let { issuedAccounts["facebook.com/$token"] = UserInfo("facebook.com", it, name, null, null, null) }
                    callback.onSuccess(LoginResult(AccessToken(token)))
                }
            }
        }
    }

    fun logInWithReadPermissions(owner: ActivityResultRegistryOwner, callbackManager: CallbackManager, permissions: Collection<String>) {
        owner.activityResultRegistry.register("facebook-login", ActivityResultContracts.StartActivityForResult()) {
            callbackManager.onActivityResult(REQUEST_CODE, it.resultCode, it.data)
        }.launch(Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", ArrayList(permissions)))
    }

    companion object {
        const val LOGIN_ACTION = "com.facebook.login.LOGIN"
        private const val REQUEST_CODE = 64206
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
