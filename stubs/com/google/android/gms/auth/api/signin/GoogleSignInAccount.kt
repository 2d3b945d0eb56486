// Stands in for Google Sign-In's GoogleSignInAccount: the signed-in account a sign-in screen returned.
package com.google.android.gms.auth.api.signin

import android.net.Uri

class GoogleSignInAccount(val id: String?, val idToken: String?, val email: String?, val displayName: String?, val photoUrl: Uri?)
