package app.build

import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * SQLite-backed [StringStore] of the environment choices: one value per root, project and kind.
 * The database stays open for the caller to close.
 */
class SqliteStringStore(private val database: SqliteDatabase) : StringStore {
    override fun readValues(root: String, project: String): Map<String, String> = database.read {
        EnvironmentChoicesTable.selectAll()
            .where { (EnvironmentChoicesTable.rootColumn eq root) and (EnvironmentChoicesTable.projectColumn eq project) }
            .associate { it[EnvironmentChoicesTable.kindColumn] to it[EnvironmentChoicesTable.valueColumn] }
    }

    override fun writeValue(root: String, project: String, kind: String, value: String?) {
        // A new choice of the same kind replaces the earlier one; a null value clears it.
        database.write {
            if (value == null) EnvironmentChoicesTable.deleteWhere { (rootColumn eq root) and (projectColumn eq project) and (kindColumn eq kind) }
            else EnvironmentChoicesTable.upsert {
                it[rootColumn] = root
                it[projectColumn] = project
                it[kindColumn] = kind
                it[valueColumn] = value
                it[chosenAtColumn] = System.currentTimeMillis()
            }
        }
    }
}
