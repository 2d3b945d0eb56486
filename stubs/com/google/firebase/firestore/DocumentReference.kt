// Stands in for Firestore's references, queries and snapshots over the in-memory store: set / merge / update (dotted paths), equality filters, ordering, limits and cursors.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.CustomClassMapper
import com.google.firebase.autoId
import com.google.firebase.task

class DocumentReference internal constructor(private val fs: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(fs, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = task { synchronized(fs.lock) { DocumentSnapshot(path, fs.docs[path]) } }

    fun set(data: Any): Task<Void?> = task { put(data, false); null }

    // SetOptions.merge(): nested maps merge into the stored ones, other named fields are replaced.
    fun set(data: Any, options: SetOptions): Task<Void?> = task { put(data, true); null }

    // Dotted keys name nested fields; fails when the document does not exist.
    fun update(data: Map<String, Any?>): Task<Void?> = task {
        val fields = encodeDocument(data)
        fs.write(path) { old ->
            val doc = old?.toMutableMap() ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
            fields.forEach { (k, v) -> setField(doc, k.toString().split('.'), v, false) }
            doc
        }
        null
    }

    // Fires on the main looper with the current document, then after each write to it.
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = fs.listen(path, listener)

    internal fun put(data: Any, merge: Boolean) {
        val fields = encodeDocument(data)
        fs.write(path) { old ->
            val doc = if (merge) old.orEmpty().toMutableMap() else mutableMapOf()
            fields.forEach { (k, v) -> setField(doc, listOf(k.toString()), v, true) }
            doc
        }
    }

    // Deletes the document and every document under it (the server's account reset).
    internal fun deleteTree() = synchronized(fs.lock) {
        fs.docs.keys.filter { it == path || it.startsWith("$path/") }.forEach { fs.write(it) { null } }
    }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"

    private companion object {
        // Copies each map on the way down, so stored maps (and snapshots of them) never change.
        @Suppress("UNCHECKED_CAST")
        fun setField(doc: MutableMap<String, Any?>, keys: List<String>, value: Any?, merge: Boolean) {
            val old = doc[keys[0]]
            doc[keys[0]] = when {
                keys.size > 1 -> (old as? Map<String, Any?>).orEmpty().toMutableMap()
                    .also { setField(it, keys.drop(1), value, merge) }
                value is FieldValue -> value.applyTo(old)
                value is Map<*, *> -> (if (merge && old is Map<*, *>) (old as Map<String, Any?>).toMutableMap() else mutableMapOf())
                    .also { m -> value.forEach { (k, v) -> setField(m, listOf(k.toString()), v, true) } }
                else -> value
            }
        }
    }
}

class CollectionReference internal constructor(fs: FirebaseFirestore, private val path: String) : Query(fs, path, null) {
    fun document(documentPath: String = autoId()) = DocumentReference(fs, "$path/$documentPath")

    fun add(data: Any): Task<DocumentReference> = task { document().also { it.put(data, false) } }
}

open class Query internal constructor(
    internal val fs: FirebaseFirestore,
    private val parent: String?,
    private val group: String?,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long = Long.MAX_VALUE,
    private val after: List<Any?>? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    // A document lacking the field does not match.
    fun whereEqualTo(field: String, value: Any?) = copy(filters = filters + (field to CustomClassMapper.encode(value)))

    // Documents lacking the field are left out; ties fall back to the document path.
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = copy(orders = orders + (field to direction))

    /**
     * Firestore rejects a limit that is not positive when it is set; here it is unchecked until
     * get, where zero yields no documents and a negative one makes take throw.
     */
    fun limit(limit: Long) = copy(limit = limit)

    // Values follow the orderBy fields in order; only documents ordered strictly after them remain.
    fun startAfter(vararg fieldValues: Any?) = copy(after = fieldValues.map(CustomClassMapper::encode))

    fun get(): Task<QuerySnapshot> = task { QuerySnapshot(synchronized(fs.lock) { select() }) }

    private fun copy(
        filters: List<Pair<String, Any?>> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long = this.limit,
        after: List<Any?>? = this.after,
    ) = Query(fs, parent, group, filters, orders, limit, after)

    private fun select(): List<DocumentSnapshot> {
        val keys = { doc: Map<String, Any?> -> orders.map { field(doc, it.first) } }
        val compare = { a: List<Any?>, b: List<Any?> ->
            a.indices.asSequence().map { i ->
                CustomClassMapper.compare(a[i], b[i]) * if (orders[i].second == Direction.DESCENDING) -1 else 1
            }.firstOrNull { it != 0 } ?: 0
        }
        return fs.docs.entries.asSequence()
            .filter { (path, _) -> path.substringBeforeLast('/').let { if (parent != null) it == parent else it.substringAfterLast('/') == group } }
            .filter { (_, doc) -> filters.all { (f, v) -> field(doc, f).let { it !== Missing && same(it, v) } } }
            .filter { (_, doc) -> orders.all { field(doc, it.first) !== Missing } }
            .sortedWith { a, b -> compare(keys(a.value), keys(b.value)) }
            .filter { after == null || compare(keys(it.value).take(after.size), after) > 0 }
            .take(limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .map { DocumentSnapshot(it.key, it.value) }
            .toList()
    }

    private object Missing

    private fun field(doc: Map<String, Any?>, path: String) =
        path.split('.').fold<String, Any?>(doc) { m, k -> if (m is Map<*, *> && m.containsKey(k)) m[k] else Missing }

    private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) CustomClassMapper.compare(a, b) == 0 else a == b
}

class DocumentSnapshot internal constructor(private val path: String, val data: Map<String, Any?>?) {
    val id: String get() = path.substringAfterLast('/')

    fun exists() = data != null

    fun <T> toObject(valueType: Class<T>): T? = data?.let { CustomClassMapper.toObject(it, valueType, id) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {
    val isEmpty: Boolean get() = documents.isEmpty()

    override fun iterator() = documents.iterator()

    fun <T> toObjects(clazz: Class<T>): List<T> = documents.map { it.toObject(clazz)!! }
}
