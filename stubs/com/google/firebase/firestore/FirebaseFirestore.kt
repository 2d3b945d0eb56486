// Stands in for Cloud Firestore: an in-memory store of documents by path, shared by every caller of the app, with batches, transactions, snapshot listeners and the settings builders.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.CustomClassMapper
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.task
import java.util.TreeMap

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseApp.instance.service(FirebaseFirestore::class.java) { FirebaseFirestore() }

class FirebaseFirestore internal constructor() {
    internal val lock = Any()
    internal val docs = TreeMap<String, Map<String, Any?>>()
    private val listeners = mutableListOf<Registration>()
    private val main = Handler(Looper.getMainLooper())
    private var settings: FirebaseFirestoreSettings? = null

    /**
     * Firestore throws when settings are changed after the instance has been used; this stub keeps
     * whatever it is given and never reads it.
     */
    fun setFirestoreSettings(settings: FirebaseFirestoreSettings) {
        this.settings = settings
    }

    fun collection(path: String) = CollectionReference(this, path)

    fun collectionGroup(collectionId: String) = Query(this, null, collectionId)

    fun batch() = WriteBatch(this)

    // The function runs under the store's lock; its writes apply only if it returns.
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> = task {
        // Firestore may run the function more than once on contention and requires every read
        // before any write; here it runs once under the lock and nothing orders reads and writes.
        synchronized(lock) {
            val transaction = Transaction(this)
            function(transaction).also { transaction.writes.forEach { it() } }
        }
    }

    // Replaces the document at path with change(old) (null deletes it) and tells its listeners.
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) = synchronized(lock) {
        val data = change(docs[path])
        if (data == null) docs.remove(path) else docs[path] = data
        listeners.filter { it.path == path }.forEach { it.deliver(DocumentSnapshot(path, data)) }
    }

    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration = synchronized(lock) {
        Registration(path, listener).also {
            listeners += it
            it.deliver(DocumentSnapshot(path, docs[path]))
        }
    }

    internal inner class Registration(val path: String, private val listener: EventListener<DocumentSnapshot>) : ListenerRegistration {
        fun deliver(snapshot: DocumentSnapshot) {
            main.post { if (synchronized(lock) { this in listeners }) listener.onEvent(snapshot, null) }
        }

        override fun remove() {
            synchronized(lock) { listeners -= this }
        }
    }
}

class WriteBatch internal constructor(private val fs: FirebaseFirestore) {
    private val writes = mutableListOf<() -> Unit>()

    fun set(document: DocumentReference, data: Any) = apply { writes += { document.put(data, false) } }

    // All writes apply together.
    fun commit(): Task<Void?> = task {
        synchronized(fs.lock) { writes.forEach { it() } }
        null
    }
}

class Transaction internal constructor(private val fs: FirebaseFirestore) {
    internal val writes = mutableListOf<() -> Unit>()

    fun get(document: DocumentReference) = DocumentSnapshot(document.path, fs.docs[document.path])

    fun set(document: DocumentReference, data: Any) = apply { writes += { document.put(data, false) } }
}

class PersistentCacheSettings internal constructor() {
    class Builder internal constructor()
}

class FirebaseFirestoreSettings internal constructor(val localCacheSettings: PersistentCacheSettings?) {
    class Builder internal constructor() {
        internal var cache: PersistentCacheSettings? = null

        fun setLocalCacheSettings(settings: PersistentCacheSettings) = apply { cache = settings }
    }
}

fun firestoreSettings(init: FirebaseFirestoreSettings.Builder.() -> Unit) =
    FirebaseFirestoreSettings(FirebaseFirestoreSettings.Builder().apply(init).cache)

fun persistentCacheSettings(init: PersistentCacheSettings.Builder.() -> Unit) =
    PersistentCacheSettings().also { PersistentCacheSettings.Builder().init() }

internal fun encodeDocument(data: Any): Map<*, *> =
    CustomClassMapper.encode(data) as? Map<*, *> ?: throw IllegalArgumentException("Invalid document data: $data")
