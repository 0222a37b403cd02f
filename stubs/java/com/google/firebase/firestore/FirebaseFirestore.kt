/*
 * Stand-in for Cloud Firestore, which is not served: a small in-memory document store with only the
 * members the SDK calls. It starts empty, and nothing in the SDK writes the "keys" collection, so
 * every licence key is refused.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/** Maps a Kotlin property to the name of its field in a stored document. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.VALUE_PARAMETER)
annotation class PropertyName(val value: String)

class FirebaseFirestore private constructor() {
    internal val collections = mutableMapOf<String, MutableMap<String, MutableMap<String, Any?>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val store: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(store, path, documentPath)

    fun add(data: Map<String, Any?>): Task<DocumentReference> = synchronized(store) {
        val id = UUID.randomUUID().toString().replace("-", "").take(20)
        store.collections.getOrPut(path) { mutableMapOf() }[id] = data.toMutableMap()
        Tasks.forResult(document(id))
    }
}

class DocumentReference internal constructor(
    private val store: FirebaseFirestore,
    private val collectionPath: String,
    val id: String,
) {
    fun get(): Task<DocumentSnapshot> = synchronized(store) {
        Tasks.forResult(DocumentSnapshot(id, store.collections[collectionPath]?.get(id)?.toMap()))
    }

    /** As in Firestore, updating a document that does not exist fails. */
    fun update(field: String, value: Any?): Task<Void> = synchronized(store) {
        val data = store.collections[collectionPath]?.get(id)
            ?: return Tasks.forException(IllegalStateException("NOT_FOUND: No document to update: $collectionPath/$id"))
        data[field] = value
        Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null

    operator fun get(field: String): Any? = data?.get(field)

    fun getString(field: String) = get(field) as? String

    fun getBoolean(field: String) = get(field) as? Boolean

    fun getLong(field: String) = (get(field) as? Number)?.toLong()
}
