/*
 * Stores server sync timings in a SQLite table and reads them back per folder, newest first. Each
 * save upserts one row, then deletes rows beyond the 20 newest for the same folder, project and
 * adapter, all inside one write transaction. Reads turn the stored relative project back into a
 * path under the folder.
 */
package app.build

import com.altatix.languagehost.ServerSyncTiming
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.statements.UpsertStatement
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * The database is closed by close only when ownsDatabase is true; stores built through create
 * leave the database open for its other users.
 */
internal class SyncTimingStore(
    private val database: SqliteDatabase,
    private val ownsDatabase: Boolean,
) : TimingSource {
    /**
     * The blocking write runs on the IO dispatcher, and runInterruptible interrupts that thread if
     * the calling coroutine is cancelled.
     */
    suspend fun saveAsync(timing: ServerSyncTiming) {
        runInterruptible(Dispatchers.IO) {
            saveInTransaction(timing, this)
        }
    }

    /**
     * Runs in a read transaction; an empty list means no rows have a root equal to this folder's
     * string.
     */
    override fun timingsIn(folder: Path): List<ServerSyncTiming> = database.read { selectByFolder(folder, this) }

    override fun close() {
        if (ownsDatabase) database.close()
    }

    private fun saveInTransaction(
        timing: ServerSyncTiming,
        store: SyncTimingStore,
    ) {
        val folder = timing.folder.toString()
        // The project is stored relative to the folder, and resolveSubpath turns it back when
        // reading.
        val project = TimingSource.relativeDisplay(timing.folder, timing.project)
        // Doing the upsert and the pruning in one write transaction means the 20-row cap already
        // holds when the write commits.
        store.database.write { upsertAndPrune(folder, project, timing, this) }
    }

    private fun selectByFolder(path: Path, transaction: JdbcTransaction): List<ServerSyncTiming> {
        return ServerSyncsTable
            .selectAll()
            .where { folderFilter(path) }
            .orderBy(ServerSyncsTable.startedAt to SortOrder.DESC)
            .map { row ->
                ServerSyncTiming(
                    folder = path,
                    project = TimingSource.resolveSubpath(path, row[ServerSyncsTable.project]),
                    adapterId = row[ServerSyncsTable.language],
                    kind = row[ServerSyncsTable.kind],
                    startedAt = row[ServerSyncsTable.startedAt].toLong(),
                    endedAt = row[ServerSyncsTable.endedAt].toLong(),
                    task = row[ServerSyncsTable.task],
                    outcome = row[ServerSyncsTable.outcome],
                )
            }
    }

    private fun upsertAndPrune(
        folder: String,
        project: String,
        timing: ServerSyncTiming,
        transaction: JdbcTransaction,
    ) {
        ServerSyncsTable.upsert { statement ->
            bindRow(folder, project, timing, this, statement)
        }
        // Pruning is scoped to the row just written, so saving for one adapter never removes
        // timings of another adapter or project.
        val scope = (ServerSyncsTable.root eq folder) and
            (ServerSyncsTable.project eq project) and
            (ServerSyncsTable.language eq timing.adapterId)
        // Keep only the 20 newest timings per folder, project and adapter.
        val obsolete =
            ServerSyncsTable
                .select(ServerSyncsTable.startedAt)
                .where { scope }
                .orderBy(ServerSyncsTable.startedAt to SortOrder.DESC)
                .map { row -> row[ServerSyncsTable.startedAt].toLong() }
                .drop(20)
        // For example, with 23 rows in scope sorted newest first, drop(20) leaves the three oldest
        // startedAt values, and only those rows are deleted; with 20 or fewer, no delete is
        // issued.
        if (obsolete.isNotEmpty()) {
            ServerSyncsTable.deleteWhere {
                scope.andStartedAtIn(obsolete, this)
            }
        }
    }

    private fun Op<Boolean>.andStartedAtIn(
        startedAt: List<Long>,
        table: ServerSyncsTable,
    ): Op<Boolean> = this and (ServerSyncsTable.startedAt inList startedAt)

    /**
     * The folder and project strings come from saveInTransaction, so reads match on exactly these
     * forms.
     */
    private fun bindRow(
        folder: String,
        project: String,
        timing: ServerSyncTiming,
        table: ServerSyncsTable,
        statement: UpsertStatement<*>,
    ) {
        statement[ServerSyncsTable.root] = folder
        statement[ServerSyncsTable.project] = project
        statement[table.language] = timing.adapterId
        statement[table.kind] = timing.kind
        statement[table.startedAt] = timing.startedAt
        statement[table.endedAt] = timing.endedAt
        statement[table.task] = timing.task
        statement[table.outcome] = timing.outcome
    }

    /**
     * Matching is exact string equality with Path.toString(), so the folder must be spelled as it
     * was when saved.
     */
    private fun folderFilter(path: Path): Op<Boolean> = ServerSyncsTable.root eq path.toString()

    companion object {
        // Gives a store that shares the database without owning it.
        fun create(database: SqliteDatabase): SyncTimingStore = SyncTimingStore(database, ownsDatabase = false)
    }
}
