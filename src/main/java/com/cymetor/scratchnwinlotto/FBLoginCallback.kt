/*
 * Handles the Facebook login result. It turns the access token into a Firebase credential and
 * passes it to mActivity.auth.linkAuth. It then reports back to MainActivity through
 * handleAuthSuccess or handleAuthException, always with "facebook.com" as the provider. Two
 * failures count as success when a Facebook profile is loaded: a user collision and an "already
 * linked" message.
 */
package com.cymetor.scratchnwinlotto

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.login.LoginResult
import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.rollbar.api.payload.data.Level
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FBLoginCallback(private val mActivity: MainActivity) : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        // launch with no dispatcher runs on Dispatchers.Default, so the MainActivity handlers
        // below are called off the main thread.
        GlobalScope.launch {
            try {
                val authCredential = FacebookAuthProvider.getCredential(result.accessToken.token)
                mActivity.auth.linkAuth("facebook.com", authCredential)
            } catch (e: FirebaseAuthUserCollisionException) {
                val profile = Profile.getCurrentProfile()
                if (profile != null)
                    mActivity.handleAuthSuccess("facebook.com", Player.Auth(profile))
                else
                    mActivity.handleAuthException("facebook.com", e)
            } catch (e: Exception) {

                // This matches the exact message text, so any change in its wording sends this
                // case to the error branch.
                if (e.message == "User has already been linked to the given provider.") {
                    val profile = Profile.getCurrentProfile()
                    if (profile != null)
                        mActivity.handleAuthSuccess("facebook.com", Player.Auth(profile))
                    else
                        mActivity.handleAuthException("facebook.com", e)
                } else {
                    // Only this branch logs to Rollbar; the profile fallbacks above do not.
                    mActivity.rollbar.log("Exception thrown linking credentials $e", Level.ERROR)
                    mActivity.handleAuthException("facebook.com", e)
                }
            }
        }
    }

    override fun onCancel() {
        // Cancellation reaches the same handler as a failure, through a new Exception.
        mActivity.handleAuthException("facebook.com", Exception("User cancelled login"))
    }

    override fun onError(error: FacebookException) {
        mActivity.handleAuthException("facebook.com", error)
    }
}
