/*
 * Signs a player in with Google or Facebook and links the resulting credential to the current
 * Firebase user, then reports the outcome to MainActivity. initiateGoogleLogin builds a Google
 * Sign-In client and launches its intent through the result launcher that is registered when this
 * object is built. The launcher callback turns the returned account's ID token into a Firebase
 * credential and passes it to linkAuth on a coroutine. A collision is still reported as success
 * using the Google account, while other failures go to the activity's exception handler. Because
 * registerForActivityResult runs in the constructor, the object must be created before the
 * activity reaches STARTED.
 */
package com.cymetor.scratchnwinlotto

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

import com.facebook.login.LoginManager
import com.cymetor.scratchnwinlotto.types.Player
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.Firebase
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.rollbar.api.payload.data.Level

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class FGAuth (private val mActivity: MainActivity) {

    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Results other than RESULT_OK, such as the user backing out, are dropped without telling the
     * activity.
     */
    private val googleSignInResult = mActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)!!
                Log.d("SnW", "firebaseAuthWithGoogle: " + account.id)

                // The second argument is an access token, which is not passed here; if no ID token
                // came back, the non-null assertion throws, and the outer catch reports it as an
                // auth exception.
                var credential = GoogleAuthProvider.getCredential(account.idToken!!, null)
                // linkAuth suspends, so it runs on GlobalScope's default dispatcher, which means
                // the activity's success and exception handlers are called off the main thread.
                GlobalScope.launch {
                    try {
                        mActivity.auth.linkAuth("google.com", credential)
                    } catch (e: FirebaseAuthUserCollisionException) {
                        // Credential already in use
                        mActivity.handleAuthSuccess("google.com", Player.Auth(account))
                    } catch (e: Exception) {
                        mActivity.rollbar.log("Exception thrown linking credentials $e", Level.ERROR)
                        mActivity.handleAuthException("google.com", e)
                    }
                }
            } catch (e: Exception) {
                // Google Sign In failed, update UI appropriately
                Log.e("SnW", "Google sign in failed.")
                mActivity.handleAuthException("google.com", e)
            }
        }
    }

    /**
     * A new client is built on each call; requesting the ID token with the web client ID is what
     * gives the callback an idToken for the Firebase credential.
     */
    fun initiateGoogleLogin(context : Context) {
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.web_application_client_id))
                .requestEmail()
                .build()

        googleSignInClient = GoogleSignIn.getClient(context, gso)

        val signInIntent : Intent? = googleSignInClient?.signInIntent
        if (signInIntent != null) {
            googleSignInResult.launch(signInIntent)
        }
    }

    fun initiateFacebookLogin(permissions : List<String>?) {
        // A null list falls back to public_profile; the login result arrives through fbCallbackMgr
        // rather than this class.
        LoginManager.getInstance().logInWithReadPermissions(mActivity, mActivity.fbCallbackMgr, permissions ?: listOf("public_profile"))
    }

    //// Link Standard Authentication for scenarios where an account already exists
    suspend fun linkAuth(method: String, credential: AuthCredential) {
        // user either registering for first time or linking a new provider
        Firebase.auth.currentUser?.linkWithCredential(credential)?.await()
        // For example, a "google.com" credential matches the providerData entry whose providerId
        // is "google.com". With no signed-in user, or no matching entry, this returns without
        // reporting anything.
        val providerInfo = Firebase.auth.currentUser?.providerData?.firstOrNull { it.providerId == credential.provider } ?: return
        mActivity.handleAuthSuccess(credential.provider, Player.Auth(providerInfo))
    }

    //// Unlink Authentication Provider
    suspend fun unlinkAuth(providerId : String) {
        mActivity.handleUnauthSuccess(providerId)
    }

    //// Exceptions for Auth calls
    class Errs(msg: String):Exception(msg){
        companion object {
            val CREDENTIAL_IN_USE = Errs("Credential in use.")
            val CANCELLED = Errs("Cancelled.")
            val COULD_NOT_LINK = Errs("Could not link credential.")
            val UNKNOWN = Errs("Unknown error occurred linking credentials.")
            val CREATING_CUSTOM_TOKEN = Errs("Creating custom token failed.")
        }
    }

}
