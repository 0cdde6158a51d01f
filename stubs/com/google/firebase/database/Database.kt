// Stand-in for Firebase's Realtime Database (com.google.firebase:firebase-database, which no registry
// here serves), with only the members that the app calls. One in-memory tree per process stands for
// the server; objects map to and from that tree through Gson. Listeners hear on the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class FirebaseDatabase private constructor() {
    fun getReference(path: String) = DatabaseReference(keys(path))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

/**
 * Carries no code or message here, unlike Firebase's DatabaseError.
 */
class DatabaseError

class DataSnapshot internal constructor(private val node: JsonElement?) {
    fun <T> getValue(valueType: Class<T>): T? = node?.let { Tree.gson.fromJson(it, valueType) }

    val children: Iterable<DataSnapshot>
        get() = (node as? JsonObject)?.entrySet()?.sortedBy { it.key }?.map { DataSnapshot(it.value) } ?: emptyList()
}

class MutableData internal constructor(internal var node: JsonElement?) {
    fun <T> getValue(valueType: Class<T>): T? = node?.let { Tree.gson.fromJson(it, valueType) }

    var value: Any?
        get() = node?.let { Tree.gson.fromJson(it, Any::class.java) }
        set(value) {
            node = Tree.toNode(value)
        }
}

object Transaction {
    interface Handler {
        fun doTransaction(currentData: MutableData): Result
        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    /** With no data, the transaction writes nothing and is not committed. */
    class Result internal constructor(internal val data: MutableData?)

    @JvmStatic
    fun success(resultData: MutableData) = Result(resultData)

    @JvmStatic
    fun abort() = Result(null)
}

class DatabaseReference internal constructor(private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(path + keys(pathString))

    /** Stores an object or a plain value here; null removes the node. */
    fun setValue(value: Any?) = Tree.write(path, Tree.toNode(value))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        val entry = path to listener
        synchronized(Tree) {
            Tree.listeners += entry
            Tree.deliver(entry)
        }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        synchronized(Tree) { Tree.listeners.removeAll { it.second === listener && it.first == path } }
    }

    /** Reads the node, applies the handler and writes its result in one step. */
    fun runTransaction(handler: Transaction.Handler) {
        val (committed, snapshot) = synchronized(Tree) {
            // Calls doTransaction exactly once, under the lock, with the stored data. Firebase may
            // call it several times, first with locally cached data, and retries when the server's
            // value differs.
            val result = handler.doTransaction(MutableData(Tree.read(path)))
            result.data?.let { Tree.write(path, it.node) }
            (result.data != null) to DataSnapshot(Tree.read(path))
        }
        // The error passed here is always null; Firebase passes one when a transaction fails or is
        // cancelled.
        Tree.main.post { handler.onComplete(null, committed, snapshot) }
    }
}

private fun keys(path: String) = path.split('/').filter { it.isNotEmpty() }

/** The server's data and the listeners on it. */
private object Tree {
    val gson = Gson()
    val root = JsonObject()
    val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    val main by lazy { Handler(Looper.getMainLooper()) }

    fun toNode(value: Any?): JsonElement? = value?.let { prune(gson.toJsonTree(it)) }

    /** Empty objects and lists are not stored, as on the server. */
    fun prune(node: JsonElement): JsonElement? = when (node) {
        is JsonObject -> JsonObject().also { copy ->
            node.entrySet().forEach { (key, child) -> prune(child)?.let { copy.add(key, it) } }
        }.takeIf { it.size() > 0 }
        is JsonArray -> node.takeIf { it.size() > 0 }
        else -> node.takeUnless { it.isJsonNull }
    }

    @Synchronized
    fun read(path: List<String>): JsonElement? =
        path.fold<String, JsonElement?>(root) { node, key -> (node as? JsonObject)?.get(key) }?.deepCopy()

    @Synchronized
    fun write(path: List<String>, value: JsonElement?) {
        if (path.isEmpty()) {
            root.keySet().toList().forEach { root.remove(it) }
            (value as? JsonObject)?.entrySet()?.forEach { (key, child) -> root.add(key, child) }
        } else {
            val parents = mutableListOf(root)
            for (key in path.dropLast(1)) {
                val next = parents.last().get(key) as? JsonObject ?: JsonObject().also { parents.last().add(key, it) }
                parents += next
            }
            if (value == null) parents.last().remove(path.last()) else parents.last().add(path.last(), value)
            // Parents left empty disappear too.
            var i = parents.size - 1
            while (i > 0 && parents[i].size() == 0) { i--; parents[i].remove(path[i]) }
        }
        listeners.filter { (at, _) -> at.startsWith(path) || path.startsWith(at) }.forEach(::deliver)
    }

    /** Posts the node's value as it is now to the listener, unless it is removed before then. */
    fun deliver(entry: Pair<List<String>, ValueEventListener>) {
        val snapshot = DataSnapshot(read(entry.first))
        main.post { if (synchronized(this) { entry in listeners }) entry.second.onDataChange(snapshot) }
    }

    private fun List<String>.startsWith(prefix: List<String>) = size >= prefix.size && subList(0, prefix.size) == prefix
}
