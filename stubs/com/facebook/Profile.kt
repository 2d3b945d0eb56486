// Stands in for the Facebook SDK's Profile: the signed-in user's names, set by the last successful login.
package com.facebook

class Profile(val id: String?, val firstName: String?, val lastName: String?) {
    companion object {
        internal var current: Profile? = null

        @JvmStatic
        fun getCurrentProfile() = current
    }
}
