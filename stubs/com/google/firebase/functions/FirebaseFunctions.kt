// Stands in for Cloud Functions, the game's server: updatePlayerProfile and resetAccount act on the signed-in player's document in the Firestore stand-in; validatePurchase answers unpaid.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.auth
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import com.google.firebase.task

val Firebase.functions: FirebaseFunctions
    get() = FirebaseApp.instance.service(FirebaseFunctions::class.java) { FirebaseFunctions() }

class FirebaseFunctions internal constructor() {
    // Accepted; calls never leave the process.
    fun useEmulator(host: String, port: Int) {}

    fun getHttpsCallable(name: String) = HttpsCallableReference(name)
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(data: Any? = null): Task<HttpsCallableResult> = task { HttpsCallableResult(run(data)) }

    private fun run(data: Any?): Map<String, Any> {
        if (name == "validatePurchase") return mapOf("success" to false)
        val player = Firebase.firestore.collection("players")
            .document(Firebase.auth.uid ?: throw IllegalStateException("UNAUTHENTICATED: no signed-in user"))
        when (name) {
            "updatePlayerProfile" -> {
                // The data arrives as JSON would: whole numbers as Long.
                val fields = (data as Map<*, *>).entries.associateTo(LinkedHashMap()) { (k, v) ->
                    k.toString() to if (v is Double && v % 1.0 == 0.0) v.toLong() else v
                }
                (fields["un"] as? String)?.let { fields["unl"] = it.lowercase() }
                player.set(fields, SetOptions.merge()).result
            }
            "resetAccount" -> player.deleteTree()
            else -> throw IllegalArgumentException("NOT_FOUND: no function named $name")
        }
        return mapOf("success" to true)
    }
}

class HttpsCallableResult internal constructor(val data: Any?)
