// Stand-in for Firestore's snapshot types (DocumentSnapshot, QueryDocumentSnapshot, QuerySnapshot,
// DocumentChange, SnapshotMetadata), EventListener, ListenerRegistration,
// FirebaseFirestoreException and GeoPoint.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>?) {
    /** The document as an object of the given class, or null when the document does not exist. */
    open fun <T> toObject(valueType: Class<T>): T? = data?.let { FirebaseFirestore.toObject(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any?>) : DocumentSnapshot(id, data) {
    override fun <T> toObject(valueType: Class<T>): T = FirebaseFirestore.toObject(data!!, valueType)
}

/** changes is null for a get() result: then every document counts as ADDED. */
class QuerySnapshot internal constructor(
    private val docs: List<QueryDocumentSnapshot>,
    private val changes: List<DocumentChange>?
) : Iterable<QueryDocumentSnapshot> {
    val metadata = SnapshotMetadata(false)

    @get:JvmName("isEmptyProperty")
    val isEmpty: Boolean get() = docs.isEmpty()

    fun isEmpty() = docs.isEmpty()

    fun size() = docs.size

    @get:JvmName("documentChangesProperty")
    val documentChanges: List<DocumentChange> get() = getDocumentChanges()

    fun getDocumentChanges() = changes ?: docs.map { DocumentChange(DocumentChange.Type.ADDED, it) }

    fun <T> toObjects(clazz: Class<T>): MutableList<T> = docs.mapTo(ArrayList()) { it.toObject(clazz) }

    override fun iterator() = docs.iterator()
}

class DocumentChange internal constructor(private val changeType: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }

    @get:JvmName("typeProperty")
    val type: Type get() = changeType

    fun getType() = changeType
}

class SnapshotMetadata internal constructor(val isFromCache: Boolean)

/** What addSnapshotListener returns: remove() stops the events. */
fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException internal constructor(message: String) : Exception(message)

data class GeoPoint(val latitude: Double, val longitude: Double)
