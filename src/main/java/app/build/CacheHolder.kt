package app.build

import java.util.concurrent.ConcurrentHashMap

/**
 * A named cache of one value per folder and project, kept while the key it was computed under stays
 * the same: under a new key the value is computed again.
 */
class CacheHolder<T>(val name: String) {
    private val entries = ConcurrentHashMap<Pair<String, String>, Pair<String, T>>()

    /** Drops the entries of the folder [root] whose project is not in [ids]. */
    fun retain(root: String, ids: Set<String>) {
        entries.keys.removeIf { it.first == root && it.second !in ids }
    }

    /** The value kept for [root] and [id] under [key]; else [compute]'s, which is then kept. */
    suspend fun load(root: String, id: String, key: String, compute: suspend () -> T): T {
        entries[root to id]?.takeIf { it.first == key }?.let { return it.second }
        return compute().also { entries[root to id] = key to it }
    }

    /** How many values are kept, by folder. */
    fun report(): Map<String, Int> = entries.keys.groupingBy { it.first }.eachCount()

    fun clear() = entries.clear()
}
