/*
 * Calls the updatePlayerProfile cloud function with the given map and returns the success flag
 * from its reply.
 */
package com.cymetor.scratchnwinlotto

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.tasks.await

internal suspend fun updatePlayerProfileAttempt(data: Map<String, Any?>): Boolean {
    val result = Firebase.functions
        .getHttpsCallable("updatePlayerProfile")
        .call(data).await()
    // A reply that is not a map, or that lacks a Boolean success, throws, so a malformed reply is
    // never read as false.
    val response = result.data as? Map<*, *> ?: throw Exception("Could not parse response")
    return response["success"] as? Boolean
        ?: throw Exception("Response data did not contain `success` value")
}
