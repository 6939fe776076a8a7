// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore): a process-wide in-memory
// document store; results come back as play-services Tasks completed on the main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.security.SecureRandom

class FirebaseFirestore private constructor() {
    /** Document path ("a/b/c/d") to its fields. Guarded by itself. */
    internal val docs = HashMap<String, MutableMap<String, Any?>>()
    private val watches = ArrayList<Watch>()

    private class Watch(val query: Query, val listener: EventListener<QuerySnapshot>) {
        var last: List<QueryDocumentSnapshot>? = null
    }

    fun collection(collectionPath: String?): CollectionReference =
        CollectionReference(this, requireNotNull(collectionPath) { "Provided collection path must not be null." })

    /** Runs a write under the lock, then brings every snapshot listener up to date. */
    internal fun write(change: () -> Exception?): Task<Void> {
        val error = synchronized(docs) {
            change().also { if (it == null) watches.forEach { refresh(it) } }
        }
        return complete(null, error)
    }

    /** The registration's remove() stops the listener; an event already queued for it is dropped. */
    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val w = synchronized(docs) { Watch(query, listener).also { watches.add(it); refresh(it) } }
        return ListenerRegistration { synchronized(docs) { watches.remove(w) } }
    }

    /** Fires the listener (first time: everything ADDED) when the query result differs from the last one. */
    private fun refresh(w: Watch) {
        val now = w.query.run()
        val before = w.last?.associateBy { it.id } ?: emptyMap()
        val ids = now.map { it.id }.toSet()
        val changes = now.filter { before[it.id]?.data != it.data }.map {
            DocumentChange(if (before.containsKey(it.id)) DocumentChange.Type.MODIFIED else DocumentChange.Type.ADDED, it)
        } + before.values.filter { it.id !in ids }.map { DocumentChange(DocumentChange.Type.REMOVED, it) }
        if (w.last != null && changes.isEmpty()) return
        w.last = now
        Handler(Looper.getMainLooper()).post { if (synchronized(docs) { w in watches }) w.listener.onEvent(QuerySnapshot(now, changes), null) }
    }

    companion object {
        private val instance = FirebaseFirestore()
        private val random = SecureRandom()
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        @JvmStatic fun getInstance() = instance

        internal fun autoId() = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

        /** A task that completes on the main looper, like the real client's. */
        internal fun <T> complete(result: T?, error: Exception?): Task<T> {
            val source = TaskCompletionSource<T>()
            Handler(Looper.getMainLooper()).post { if (error != null) source.setException(error) else source.setResult(result) }
            return source.task
        }

        /** Stored form of a value: whole numbers as Long, Float as Double, objects and maps as field maps. */
        internal fun encode(value: Any?): Any? = when (value) {
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            null, is String, is Number, is Boolean, is GeoPoint, is List<*> -> value
            else -> toMap(value)
        }

        internal fun toMap(data: Any): MutableMap<String, Any?> =
            if (data is Map<*, *>) data.entries.associateTo(HashMap()) { it.key.toString() to encode(it.value) }
            else fields(data.javaClass).associateTo(HashMap()) { it.name to encode(it.get(data)) }

        /** Builds the object through its no-argument constructor and sets each field named like a key. */
        internal fun <T> toObject(data: Map<String, Any?>, type: Class<T>): T {
            val obj = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            for (f in fields(type)) if (data.containsKey(f.name)) f.set(obj, convert(data[f.name], f.type, f.name, type))
            return obj
        }

        private fun convert(v: Any?, t: Class<*>, name: String, owner: Class<*>): Any? {
            if (v == null && !t.isPrimitive) return null
            if (v is Number) when (t.name) {
                "int", "java.lang.Integer" -> return v.toInt()
                "long", "java.lang.Long" -> return v.toLong()
                "double", "java.lang.Double" -> return v.toDouble()
                "float", "java.lang.Float" -> return v.toFloat()
            }
            if (t.isInstance(v) || (t == java.lang.Boolean.TYPE && v is Boolean)) return v
            throw RuntimeException("Could not deserialize object. Can't convert " + (v?.javaClass?.name ?: "null") +
                " to " + t.name + " (found in field '" + name + "' of " + owner.name + ")")
        }

        private fun fields(type: Class<*>): List<Field> =
            generateSequence<Class<*>>(type) { it.superclass }.takeWhile { it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                .onEach { it.isAccessible = true }.toList()
    }
}
