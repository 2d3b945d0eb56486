// Stands in for firebase-common: the Firebase entry object, FirebaseApp (the default app keeps the application context and its services) and Firebase.options.
package com.google.firebase

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

object Firebase

data class FirebaseOptions(val applicationId: String?)

// Works before initializeApp; names the app once it is initialized.
val Firebase.options: FirebaseOptions
    get() = FirebaseOptions(FirebaseApp.current?.applicationContext?.packageName)

class FirebaseApp private constructor(val applicationContext: Context) {
    private val services = HashMap<Class<*>, Any>()

    @Synchronized
    internal fun <T : Any> service(type: Class<T>, make: () -> T): T = type.cast(services.getOrPut(type, make))

    companion object {
        @Volatile
        internal var current: FirebaseApp? = null

        // A new application context (a new run or test) starts a new app with fresh services.
        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            val ctx = context.applicationContext
            if (current?.applicationContext !== ctx) current = FirebaseApp(ctx)
            return current
        }

        internal val instance: FirebaseApp
            get() = current ?: throw IllegalStateException("Default FirebaseApp is not initialized. Call FirebaseApp.initializeApp(Context) first.")
    }
}

private val random = SecureRandom()

internal fun autoId(length: Int = 20): String {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    return String(CharArray(length) { chars[random.nextInt(chars.length)] })
}

// A completed task: the block's result, or its exception as the failure.
internal inline fun <T> task(block: () -> T): Task<T> = try {
    Tasks.forResult(block())
} catch (e: Exception) {
    Tasks.forException(e)
}
