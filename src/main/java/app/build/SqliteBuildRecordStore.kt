package app.build

import com.altatix.client.Json
import com.altatix.compiler.store.BuildRecord
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * SQLite-backed [BuildRecordStore]: one record per build unit, stored under its build root path
 * and build unit path.
 *
 * [close] closes the [SqliteDatabase] only when [ownsDatabase] is set; otherwise the caller owns
 * its lifecycle.
 */
public class SqliteBuildRecordStore(
    private val database: SqliteDatabase,
    private val ownsDatabase: Boolean
) : BuildRecordStore {
    override fun loadRecords(
        buildRootPath: String
    ): Map<String, BuildRecord> = database.read {
        // Each stored value is parsed as JSON, so one unreadable row fails the whole load. A root
        // with nothing stored yields an empty map.
        BuildsTable.selectAll()
            .where { BuildsTable.rootColumn eq buildRootPath }
            .associate { row ->
                row[BuildsTable.unitColumn] to Json.mapper.readValue(row[BuildsTable.valueColumn], BuildRecord::class.java)
            }
    }

    override fun storeRecord(
        buildRootPath: String,
        buildUnitPath: String,
        record: BuildRecord
    ) {
        database.write {
            // Upsert, so storing a unit again overwrites its earlier record instead of adding a
            // row.
            BuildsTable.upsert { statement ->
                statement[BuildsTable.rootColumn] = buildRootPath
                statement[BuildsTable.unitColumn] = buildUnitPath
                statement[valueColumn] = Json.write(record)
            }
        }
    }

    /**
     * A database this store does not own stays open for the caller to close.
     */
    override fun close() {
        when {
            ownsDatabase -> database.close()
        }
    }

    public companion object
}
