// Stands in for the Facebook SDK's AccessToken: the token string a sign-in screen returned.
package com.facebook

class AccessToken(val token: String)
