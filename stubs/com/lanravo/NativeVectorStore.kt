/*
 * Stands in for the native recognizer library's vector store: a file of JSON lines, each either an
 * entry {"id":…,"vector":[…],"metadata":{…}} or a deletion {"deleted":id}, replayed when the store
 * opens. Entries are searched by cosine similarity; optimize rewrites the file with live entries only.
 */
package com.lanravo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import kotlin.math.sqrt

internal class NativeVectorStore(private val file: File) {
    class Entry(val vector: FloatArray, val metadata: JSONObject)

    private val entries = LinkedHashMap<Long, Entry>()
    private var nextId = 1L

    init {
        for (line in if (file.exists()) readLines(file) else emptyList()) {
            val json = parse(line)
            if (json.has("deleted")) {
                entries.remove(json.optLong("deleted"))
            } else {
                val id = json.optLong("id", -1)
                if (id < 1) throw RecognizerError.Serialization("store line has no id: $line")
                entries[id] = entry(json, line)
                nextId = maxOf(nextId, id + 1)
            }
        }
    }

    val count: Int get() = entries.size

    fun insert(vector: FloatArray, metadata: JSONObject): Long {
        checkDimension(vector)
        val id = nextId++
        val entry = Entry(vector, metadata)
        append(entryLine(id, entry))
        entries[id] = entry
        return id
    }

    fun search(query: FloatArray, k: Int): List<Hit> {
        checkDimension(query)
        return entries.map { (id, entry) -> Triple(id, entry, cosine(query, entry.vector)) }
            .sortedByDescending { it.third }
            .take(k)
            .map { (id, entry, score) -> Hit(id.toULong(), score, entry.metadata.toString()) }
    }

    // The string form of metadata[key], or null where the entry has no such key.
    private fun valueOf(entry: Entry, key: String): String? = entry.metadata.opt(key)?.toString()

    fun countBy(key: String): List<KeyCount> =
        entries.values.mapNotNull { valueOf(it, key) }
            .groupingBy { it }.eachCount()
            .map { (value, count) -> KeyCount(value, count.toULong()) }
            .sortedWith(compareByDescending<KeyCount> { it.count }.thenBy { it.value })

    fun delete(id: Long): Boolean {
        if (!entries.containsKey(id)) return false
        append(JSONObject().put("deleted", id).toString())
        entries.remove(id)
        return true
    }

    fun deleteWhere(key: String, value: String): Int =
        entries.filterValues { valueOf(it, key) == value }.keys.count { delete(it) }

    fun clear() {
        write(file, emptyList())
        entries.clear()
    }

    fun optimize() {
        write(file, liveLines())
    }

    fun exportTo(target: File): Int {
        write(target, liveLines())
        return entries.size
    }

    private fun liveLines(): List<String> = entries.map { (id, entry) -> entryLine(id, entry) }

    // Reads the whole file before changing anything, so a bad line leaves the store as it was.
    fun importFrom(source: File, replace: Boolean): Int {
        val imported = readLines(source).map { entry(parse(it), it) }
        if (replace) clear()
        imported.forEach { insert(it.vector, it.metadata) }
        return imported.size
    }

    private fun checkDimension(vector: FloatArray) {
        val stored = entries.values.firstOrNull()?.vector?.size ?: return
        if (vector.size != stored) {
            throw RecognizerError.VectorDb("vector has ${vector.size} dimensions, the store holds $stored")
        }
    }

    private fun append(line: String) {
        try {
            file.appendText(line + "\n")
        } catch (e: IOException) {
            throw RecognizerError.VectorDb("cannot write ${file.path}: ${e.message}")
        }
    }

    private companion object {
        fun readLines(file: File): List<String> = try {
            file.readLines().filter { it.isNotBlank() }
        } catch (e: IOException) {
            throw RecognizerError.VectorDb("cannot read ${file.path}: ${e.message}")
        }

        fun write(file: File, lines: List<String>) {
            try {
                file.writeText(lines.joinToString("") { it + "\n" })
            } catch (e: IOException) {
                throw RecognizerError.VectorDb("cannot write ${file.path}: ${e.message}")
            }
        }

        fun parse(line: String): JSONObject = try {
            JSONObject(line)
        } catch (e: JSONException) {
            throw RecognizerError.Serialization("not a store line: ${e.message}")
        }

        fun entry(json: JSONObject, line: String): Entry = try {
            val vector = json.getJSONArray("vector")
            Entry(FloatArray(vector.length()) { vector.getFloat(it) }, json.getJSONObject("metadata"))
        } catch (e: JSONException) {
            throw RecognizerError.Serialization("not an entry line: $line")
        }

        fun entryLine(id: Long, entry: Entry): String =
            JSONObject().put("id", id).put("vector", JSONArray(entry.vector)).put("metadata", entry.metadata).toString()

        fun cosine(a: FloatArray, b: FloatArray): Float {
            var dot = 0.0
            var normA = 0.0
            var normB = 0.0
            for (i in a.indices) {
                dot += a[i] * b[i]
                normA += a[i] * a[i]
                normB += b[i] * b[i]
            }
            return if (normA == 0.0 || normB == 0.0) 0f else (dot / sqrt(normA * normB)).toFloat()
        }
    }
}
