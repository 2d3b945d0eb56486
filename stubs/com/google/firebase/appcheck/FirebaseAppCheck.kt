// Stands in for Firebase App Check: keeps the provider factory it is given (no attestation here).
package com.google.firebase.appcheck

import com.google.firebase.FirebaseApp

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    @Volatile
    var providerFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        providerFactory = factory
    }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseApp.instance.service(FirebaseAppCheck::class.java) { FirebaseAppCheck() }
    }
}
