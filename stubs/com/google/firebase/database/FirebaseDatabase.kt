// Stands in for the Realtime Database: an in-memory tree with push keys, setValue, and child listeners on orderByChild / limitToLast queries, called on the main looper.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.CustomClassMapper
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.task

val Firebase.database: FirebaseDatabase
    get() = FirebaseApp.instance.service(FirebaseDatabase::class.java) { FirebaseDatabase() }

class FirebaseDatabase internal constructor() {
    internal val root = mutableMapOf<String, Any?>()
    internal val listeners = mutableListOf<Registration>()
    private val main = Handler(Looper.getMainLooper())
    private var lastPushTime = 0L
    private var pushCount = 0L

    val reference = DatabaseReference(this, emptyList())

    // Keys that sort in the order they were made: the time, then a running count.
    internal fun pushKey(): String = synchronized(this) {
        val now = System.currentTimeMillis().coerceAtLeast(lastPushTime)
        if (now != lastPushTime) pushCount = 0
        lastPushTime = now
        // The Realtime Database fills these last 12 characters with random ones, bumped by one
        // within a millisecond; here they are a count that restarts at zero each new millisecond.
        encode(now, 8) + encode(pushCount++, 12)
    }

    private fun encode(n: Long, length: Int) = String(CharArray(length).also { c ->
        var v = n
        for (i in length - 1 downTo 0) c[i] = PUSH_CHARS[(v and 63).toInt()].also { v = v shr 6 }
    })

    internal fun node(path: List<String>): Any? = path.fold<String, Any?>(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    @Suppress("UNCHECKED_CAST")
    internal fun set(path: List<String>, value: Any?) = synchronized(this) {
        var node = root
        for (key in path.dropLast(1)) node = (node[key] as? Map<String, Any?>).orEmpty().toMutableMap().also { node[key] = it }
        if (value == null) node.remove(path.last()) else node[path.last()] = value
        listeners.forEach { it.update() }
    }

    // One listener on a query: tracks the children in its window and reports those that enter or leave.
    internal inner class Registration(val query: Query, val listener: ChildEventListener) {
        private var window = emptyList<String>()

        /**
         * Only keys entering or leaving the window are reported: unlike the Realtime Database, a
         * child whose value changes or whose place shifts never gets onChildChanged or
         * onChildMoved here.
         */
        fun update() {
            val children = (node(query.path) as? Map<*, *>).orEmpty().entries
                .sortedWith { a, b -> CustomClassMapper.compare(child(a.value), child(b.value)).takeIf { it != 0 } ?: (a.key as String).compareTo(b.key as String) }
                .takeLast(query.limit)
            val keys = children.map { it.key as String }
            for ((i, entry) in children.withIndex()) if (entry.key !in window) {
                val snapshot = DataSnapshot(entry.key as String, entry.value)
                val previous = keys.getOrNull(i - 1)
                main.post { if (synchronized(this@FirebaseDatabase) { this in listeners }) listener.onChildAdded(snapshot, previous) }
            }
            for (key in window - keys.toSet()) {
                val snapshot = DataSnapshot(key, null)
                main.post { if (synchronized(this@FirebaseDatabase) { this in listeners }) listener.onChildRemoved(snapshot) }
            }
            window = keys
        }

        private fun child(value: Any?) = query.orderBy?.let { (value as? Map<*, *>)?.get(it) }
    }

    private companion object {
        const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    }
}

open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    internal val orderBy: String? = null,
    internal val limit: Int = Int.MAX_VALUE,
) {
    fun orderByChild(path: String) = Query(db, this.path, path, limit)

    /**
     * The Realtime Database rejects a limit below one when it is set; here it is kept unchecked,
     * so zero shows no children.
     */
    fun limitToLast(limit: Int) = Query(db, path, orderBy, limit)

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener = synchronized(db) {
        db.listeners += db.Registration(this, listener).also { it.update() }
        listener
    }

    // Removes the listener from every query at this location.
    fun removeEventListener(listener: ChildEventListener) {
        synchronized(db) { db.listeners.removeAll { it.listener === listener && it.query.path == path } }
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    fun child(pathString: String) = DatabaseReference(db, path + pathString.split('/'))

    fun push() = child(db.pushKey())

    fun setValue(value: Any?): Task<Void?> = task {
        db.set(path, CustomClassMapper.encode(value))
        null
    }
}

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    fun <T> getValue(valueType: Class<T>): T? = value?.let { @Suppress("UNCHECKED_CAST") (CustomClassMapper.decode(it, valueType) as T) }
}

class DatabaseError internal constructor(val message: String)

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}
