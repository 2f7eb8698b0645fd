/*
 * Declares storage for sync records, dependency graphs and hashes, keyed by root and project. The
 * default methods build on loadRecords, and close does nothing unless an implementation overrides
 * it.
 */
package app.build

import com.altatix.compiler.store.SyncRecord
import com.altatix.compiler.structure.dependency.DependencyGraph

interface SyncStore : AutoCloseable {
    fun loadRecords(root: String): Map<String, SyncRecord>

    /**
     * The copies drop sections, so callers get each record without its section list.
     */
    fun copyRecords(root: String): Map<String, SyncRecord> =
        loadRecords(root).mapValues { (_, record) -> record.copy(sections = emptyList()) }

    /**
     * Loads every record for the root and then picks one, returning null when the project has no
     * record.
     */
    fun getRecord(root: String, project: String): SyncRecord? =
        loadRecords(root)[project]

    fun saveGraphs(root: String, project: String, graphs: Map<String, DependencyGraph>)

    fun loadGraph(root: String, project: String, key: String): DependencyGraph?

    fun graphsFor(root: String): Map<String, Map<String, DependencyGraph>>

    fun saveHashes(root: String, project: String, hashes: Map<String, String>)

    fun resolveKey(root: String, project: String, name: String): String?

    fun saveRecord(root: String, project: String, record: SyncRecord)

    override fun close() = Unit
}
