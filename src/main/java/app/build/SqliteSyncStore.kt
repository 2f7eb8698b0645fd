/*
 * Persists sync data in SQLite under a root string and a project name, across three tables: panel
 * syncs, dependency graphs and string facts. Each public method hands a private JdbcTransaction
 * extension to database.read or database.write, so every query runs inside the transaction that
 * call supplies. Sync sections and graphs are stored as JSON text, written with Json.write and
 * parsed back through Json.mapper, while hashes go in as plain strings. Saving graphs or hashes
 * replaces the project's whole set by deleting and then batch-inserting within one write block,
 * whereas sync records are upserted row by row.
 */
package app.build

import com.altatix.client.Json
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.compiler.store.SyncRecord
import com.altatix.compiler.structure.dependency.DependencyGraph
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.batchInsert
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * SQLite-backed store for sync records ([SyncRecord] with [BuildPanelNodeResponse] sections),
 * dependency graphs and string maps, keyed by root and project.
 */
class SqliteSyncStore(private val database: SqliteDatabase, private val ownsDatabase: Boolean) : SyncStore {

    override fun saveRecord(root: String, project: String, record: SyncRecord) {
        database.write { upsertSyncRecord(root, project, record) }
    }

    override fun loadRecords(root: String): Map<String, SyncRecord> = database.read { selectRecordsByKey(root) }

    /**
     * Unlike loadRecords, this reads only the summary columns, so every returned record has empty
     * sections and no JSON is parsed.
     */
    override fun copyRecords(root: String): Map<String, SyncRecord> = database.read { selectSummariesByKey(root) }

    override fun getRecord(root: String, project: String): SyncRecord? = database.read { selectSyncRecord(root, project) }

    override fun saveGraphs(root: String, project: String, graphs: Map<String, DependencyGraph>) = database.write {
        replaceDependencyGraphs(graphs, root, project)
    }

    override fun loadGraph(root: String, project: String, key: String): DependencyGraph? = database.read { selectDependencyGraph(root, project, key) }

    override fun graphsFor(root: String): Map<String, Map<String, DependencyGraph>> = database.read { selectDependencyGraphsByGroup(root) }

    override fun saveHashes(root: String, project: String, hashes: Map<String, String>) = database.write {
        replaceStringMap(hashes, root, project)
    }

    override fun resolveKey(root: String, project: String, key: String): String? = database.read { selectStringValue(root, project, key) }

    override fun close() {
        // A store built through create has ownsDatabase false, so closing it leaves the shared
        // database open for its other users.
        if (ownsDatabase) database.close()
    }

    // ── Sync records ──────────────────────────────────────────────────────

    private fun JdbcTransaction.upsertSyncRecord(root: String, project: String, record: SyncRecord) {
        // Whether this updates or inserts is decided by the table's conflict key, so saving twice
        // for one root and project relies on that key to avoid a second row.
        PanelSyncsTable.upsert {
            it[PanelSyncsTable.root] = root
            it[PanelSyncsTable.project] = project
            it[syncedAt] = record.syncedAt
            it[hash] = record.hash
            it[value] = Json.write(record.sections)
        }
    }

    /**
     * Builds a project-to-record map. If more than one row has the same project, associate keeps
     * the last row read.
     */
    private fun JdbcTransaction.selectRecordsByKey(root: String): Map<String, SyncRecord> =
        syncsByKey(root).associate { row ->
            row[PanelSyncsTable.project] to SyncRecord(
                syncedAt = row[PanelSyncsTable.syncedAt],
                hash = row[PanelSyncsTable.hash],
                sections = Json.mapper.readValue(row[PanelSyncsTable.value], Array<BuildPanelNodeResponse>::class.java).toList(),
            )
        }

    private fun JdbcTransaction.selectSummariesByKey(root: String): Map<String, SyncRecord> =
        syncSummariesByKey(root).associate { row ->
            row[PanelSyncsTable.project] to SyncRecord(
                syncedAt = row[PanelSyncsTable.syncedAt],
                hash = row[PanelSyncsTable.hash],
                sections = emptyList(),
            )
        }

    private fun JdbcTransaction.selectSyncRecord(root: String, project: String): SyncRecord? {
        // Returns null when no row matches. If several rows match, only the first one returned is
        // used.
        val row = PanelSyncsTable.selectAll().where { (PanelSyncsTable.root eq root) and (PanelSyncsTable.project eq project) }.firstOrNull() ?: return null
        return SyncRecord(
            syncedAt = row[PanelSyncsTable.syncedAt],
            hash = row[PanelSyncsTable.hash],
            sections = Json.mapper.readValue(row[PanelSyncsTable.value], Array<BuildPanelNodeResponse>::class.java).toList(),
        )
    }

    private fun JdbcTransaction.syncsByKey(root: String) = PanelSyncsTable.selectAll().where { PanelSyncsTable.root eq root }

    // sync summaries omit `value` (sections)
    private fun JdbcTransaction.syncSummariesByKey(root: String) = PanelSyncsTable.select(
        PanelSyncsTable.project,
        PanelSyncsTable.syncedAt,
        PanelSyncsTable.hash,
    ).where { PanelSyncsTable.root eq root }

    // Dependency graphs

    private fun JdbcTransaction.replaceDependencyGraphs(graphs: Map<String, DependencyGraph>, root: String, project: String) {
        // Deleting first removes keys missing from the new map, so stale graphs do not survive. An
        // empty map therefore leaves the project with no graphs.
        PanelDependencyGraphsTable.deleteWhere {
            (PanelDependencyGraphsTable.rootColumn eq root) and (PanelDependencyGraphsTable.projectColumn eq project)
        }
        // Generated values are not read back, since nothing in the store uses row ids.
        PanelDependencyGraphsTable.batchInsert(graphs.entries, shouldReturnGeneratedValues = false) {entry ->
            val (key, graph) = entry
            this[PanelDependencyGraphsTable.rootColumn] = root
            this[PanelDependencyGraphsTable.projectColumn] = project
            this[PanelDependencyGraphsTable.graphKeyColumn] = key
            this[PanelDependencyGraphsTable.valueColumn] = Json.write(graph)
        }
    }

    private fun JdbcTransaction.selectDependencyGraph(root: String, project: String, key: String): DependencyGraph? {
        val row = PanelDependencyGraphsTable.selectAll().where {
            (PanelDependencyGraphsTable.rootColumn eq root) and
                (PanelDependencyGraphsTable.projectColumn eq project) and
                (PanelDependencyGraphsTable.graphKeyColumn eq key)
        }.firstOrNull() ?: return null
        // Returns null when root, project and key match no row. Otherwise the stored JSON is
        // parsed into a DependencyGraph.
        return Json.mapper.readValue(row[PanelDependencyGraphsTable.valueColumn], DependencyGraph::class.java)
    }

    /**
     * Groups rows by project, then turns each group into a key-to-graph map. For example, rows
     * (p1,a), (p1,b) and (p2,a) give {p1: {a, b}, p2: {a}}. A repeated key within one project
     * keeps the last graph, and a root with no rows yields an empty map.
     */
    private fun JdbcTransaction.selectDependencyGraphsByGroup(root: String): Map<String, Map<String, DependencyGraph>> = PanelDependencyGraphsTable
        .selectAll()
        .where { PanelDependencyGraphsTable.rootColumn eq root }
        .groupBy(
            { it[PanelDependencyGraphsTable.projectColumn] },
            { it[PanelDependencyGraphsTable.graphKeyColumn] to Json.mapper.readValue(it[PanelDependencyGraphsTable.valueColumn], DependencyGraph::class.java) },
        )
        .mapValues { (_, pairs) -> pairs.toMap() }

    // ── Panel string maps ─────────────────────────────────────────────────

    private fun JdbcTransaction.replaceStringMap(map: Map<String, String>, root: String, project: String) {
        // Uses the same delete-then-insert replacement as replaceDependencyGraphs, so hashes
        // absent from the new map are dropped for this root and project.
        PanelSyncFactsTable.deleteWhere {
            (PanelSyncFactsTable.rootColumn eq root) and (PanelSyncFactsTable.projectColumn eq project)
        }
        PanelSyncFactsTable.batchInsert(map.entries, shouldReturnGeneratedValues = false) {(key, v) ->
            this[PanelSyncFactsTable.rootColumn] = root
            this[PanelSyncFactsTable.projectColumn] = project
            this[PanelSyncFactsTable.factKeyColumn] = key
            this[PanelSyncFactsTable.valueColumn] = v
        }
    }

    /**
     * Only the value column is fetched. The result is null when no fact matches root, project and
     * key.
     */
    private fun JdbcTransaction.selectStringValue(root: String, project: String, key: String): String? = PanelSyncFactsTable
        .select(PanelSyncFactsTable.valueColumn)
        .where {
            (PanelSyncFactsTable.rootColumn eq root) and
                (PanelSyncFactsTable.projectColumn eq project) and
                (PanelSyncFactsTable.factKeyColumn eq key)
        }
        .firstOrNull()
        ?.get(PanelSyncFactsTable.valueColumn)

    companion object {
        // Builds a store that borrows the database, so close never closes it.
        fun create(database: SqliteDatabase): SqliteSyncStore = SqliteSyncStore(database, ownsDatabase = false)
    }
}
