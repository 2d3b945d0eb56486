// Stands in for Firebase Authentication: anonymous users with fresh uids, ID tokens, and linking Google / Facebook credentials as provider entries holding the account signed in (one user per provider account).
package com.google.firebase.auth

import android.net.Uri
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.autoId
import com.google.firebase.task
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

val Firebase.auth: FirebaseAuth
    get() = FirebaseApp.instance.service(FirebaseAuth::class.java) { FirebaseAuth() }

class FirebaseAuth internal constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    // "provider/provider uid" -> uid of the user it is linked to
    private val links = HashMap<String, String>()

    val uid: String? get() = currentUser?.uid

    fun signInAnonymously(): Task<AuthResult> = task {
        synchronized(this) { AuthResult(currentUser ?: FirebaseUser(this, autoId(28)).also { currentUser = it }) }
    }

    internal fun link(user: FirebaseUser, credential: AuthCredential) = synchronized(this) {
        val account = issuedAccounts["${credential.provider}/${credential.token}"]
            ?: UserInfo(credential.provider, credential.token, null, null, null, null)
        val key = "${credential.provider}/${account.uid}"
        if (links[key].let { it != null && it != user.uid })
            throw FirebaseAuthUserCollisionException("This credential is already associated with a different user account.")
        if (user.providerData.any { it.providerId == credential.provider })
            throw IllegalStateException("User has already been linked to the given provider.")
        links[key] = user.uid
        user.providers += account
    }
}

/**
 * The accounts that the providers' sign-in screens (the Google and Facebook stand-ins) signed in,
 * under "provider/token issued": what the provider tells Firebase of a token it issued.
 */
internal val issuedAccounts = ConcurrentHashMap<String, UserInfo>()

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String) {
    internal val providers = CopyOnWriteArrayList<UserInfo>()
    val providerData: List<UserInfo> get() = providers

    // An unsigned JWT naming the user.
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        task { GetTokenResult(JWT.create().withSubject(uid).withIssuedAt(Date()).sign(Algorithm.none())) }

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = task {
        auth.link(this, credential)
        AuthResult(this)
    }
}

// A token that no sign-in screen issued stands for an account whose id is that token.
class UserInfo internal constructor(
    val providerId: String,
    val uid: String,
    val displayName: String?,
    val photoUrl: Uri?,
    val email: String?,
    val phoneNumber: String?,
)

class AuthResult internal constructor(val user: FirebaseUser)

class GetTokenResult internal constructor(val token: String?)

class AuthCredential internal constructor(val provider: String, internal val token: String)

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String) = AuthCredential("facebook.com", accessToken)
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential("google.com", idToken ?: accessToken!!)
}

class FirebaseAuthUserCollisionException(message: String) : Exception(message)
