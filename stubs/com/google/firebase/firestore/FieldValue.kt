// Stands in for Firestore's write helpers: FieldValue.increment, SetOptions.merge, FirebaseFirestoreException, EventListener and ListenerRegistration.
package com.google.firebase.firestore

class FieldValue private constructor(private val delta: Number) {
    // The stored value after the increment: whole numbers stay Long; a missing or non-numeric value counts as 0.
    internal fun applyTo(old: Any?): Number {
        val base = old as? Number ?: 0L
        return if (base is Long && (delta is Long || delta is Int)) base + delta.toLong() else base.toDouble() + delta.toDouble()
    }

    companion object {
        @JvmStatic
        fun increment(delta: Number) = FieldValue(delta)
    }
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge() = MERGE
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}
