/*
 * Keeps sync records, dependency graphs and hash maps in memory. Records build up per root, one
 * per project. Graphs and hashes are keyed by (root, project) pair, and each save replaces what
 * was there before. Lookups on keys never saved return null or an empty map.
 */
package app.build

import com.altatix.compiler.store.SyncRecord
import com.altatix.compiler.structure.dependency.DependencyGraph
import java.util.concurrent.ConcurrentHashMap

class InMemorySyncStore : SyncStore {
    private val syncRecords = ConcurrentHashMap<String, Map<String, SyncRecord>>()
    private val dependencyGraphs = ConcurrentHashMap<Pair<String, String>, Map<String, DependencyGraph>>()
    private val facts = ConcurrentHashMap<Pair<String, String>, Map<String, String>>()

    override fun saveRecord(root: String, project: String, record: SyncRecord) {
        // A second save for the same project overrides the first, and other projects' records
        // stay.
        syncRecords.merge(root, mapOf(project to record), ::mergeMaps)
    }

    override fun loadRecords(root: String): Map<String, SyncRecord> = syncRecords[root] ?: emptyMap()

    override fun saveGraphs(root: String, project: String, graphs: Map<String, DependencyGraph>) {
        // Replaces every graph saved earlier for this pair, not only the names present in graphs.
        dependencyGraphs[root to project] = graphs
    }

    override fun loadGraph(root: String, project: String, name: String): DependencyGraph? =
        dependencyGraphs[root to project]?.get(name)

    /**
     * Scans every (root, project) pair and returns, for each project under this root, its graph
     * map.
     */
    override fun graphsFor(root: String): Map<String, Map<String, DependencyGraph>> =
        dependencyGraphs.filterKeys { it.first == root }.mapKeys { it.key.second }

    override fun saveHashes(root: String, project: String, hashes: Map<String, String>) {
        facts[root to project] = hashes
    }

    override fun resolveKey(root: String, project: String, key: String): String? =
        facts[root to project]?.get(key)

    private fun mergeMaps(
        map: Map<String, SyncRecord>,
        map1: Map<String, SyncRecord>
    ): Map<String, SyncRecord> = map + map1
}
