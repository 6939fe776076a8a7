// Stand-in for Firestore's Query, CollectionReference, DocumentReference and SetOptions: paths into the
// in-memory store of FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>>,
    private val orders: List<Pair<String, Direction>>
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) = Query(db, path, filters + (field to FirebaseFirestore.encode(value)), orders)

    fun orderBy(field: String, direction: Direction) = Query(db, path, filters, orders + (field to direction))

    fun get(): Task<QuerySnapshot> = FirebaseFirestore.complete(QuerySnapshot(run(), null), null)

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = db.listen(this, listener)

    /** The collection's documents (by id) that pass the filters, sorted by the orderBy fields. */
    internal fun run(): List<QueryDocumentSnapshot> = synchronized(db.docs) {
        var found = db.docs.entries
            .filter { it.key.startsWith("$path/") && it.key.indexOf('/', path.length + 1) < 0 }
            .filter { e -> filters.all { e.value.containsKey(it.first) && same(e.value[it.first], it.second) } }
            .filter { e -> orders.all { e.value.containsKey(it.first) } }
            .map { QueryDocumentSnapshot(it.key.substringAfterLast('/'), HashMap(it.value)) }
            .sortedBy { it.id }
        for ((field, direction) in orders.asReversed()) {
            val byField = Comparator<QueryDocumentSnapshot> { a, b -> compare(a.data!![field], b.data!![field]) }
            found = found.sortedWith(if (direction == Direction.ASCENDING) byField else byField.reversed())
        }
        found
    }

    private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    /** null < booleans < numbers < strings < anything else, as Firestore orders value types. */
    private fun compare(a: Any?, b: Any?): Int {
        fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; else -> 4 }
        return when {
            rank(a) != rank(b) -> rank(a) - rank(b)
            a is Boolean && b is Boolean -> a.compareTo(b)
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            else -> 0
        }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path, emptyList(), emptyList()) {
    /** A reference with a new auto id; nothing is written until set is called. */
    fun document() = document(FirebaseFirestore.autoId())

    fun document(documentPath: String?) =
        DocumentReference(db, path + "/" + requireNotNull(documentPath) { "Provided document path must not be null." })
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String?) =
        CollectionReference(db, path + "/" + requireNotNull(collectionPath) { "Provided collection path must not be null." })

    fun get(): Task<DocumentSnapshot> =
        FirebaseFirestore.complete(DocumentSnapshot(id, synchronized(db.docs) { db.docs[path]?.let { HashMap(it) } }), null)

    /** Replaces the document (its sub-collections stay). */
    fun set(data: Any): Task<Void> = db.write { db.docs[path] = FirebaseFirestore.toMap(data); null }

    /** With SetOptions.merge() the given fields are written over the existing ones. */
    fun set(data: Any, options: SetOptions): Task<Void> = db.write {
        val fields = FirebaseFirestore.toMap(data)
        val old = db.docs[path]
        if (options.merge && old != null) old.putAll(fields) else db.docs[path] = fields
        null
    }

    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(field: String, value: Any?): Task<Void> = db.write {
        val old = db.docs[path]
        if (old == null) FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
        else { old[field] = FirebaseFirestore.encode(value); null }
    }

    /** Removes the document only; documents in its sub-collections stay. */
    fun delete(): Task<Void> = db.write { db.docs.remove(path); null }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic fun merge() = SetOptions(true)
    }
}
