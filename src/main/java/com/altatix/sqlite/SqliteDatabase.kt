package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * One SQLite file, opened through Exposed. Every [read] and [write] runs as its own serializable
 * transaction; [close] unregisters the database.
 */
class SqliteDatabase private constructor(private val database: Database) : AutoCloseable {
    /**
     * The tables of one database file; [version] is stored as the file's `user_version`.
     */
    class Schema(val version: Int, val tables: List<Table>, val name: String)

    fun <T> read(block: JdbcTransaction.() -> T): T =
        transaction(database, Connection.TRANSACTION_SERIALIZABLE) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T =
        transaction(database, Connection.TRANSACTION_SERIALIZABLE) { block() }

    override fun close() {
        TransactionManager.closeAndUnregister(database)
    }

    companion object {
        /**
         * Opens (or creates) the file at [path] and creates the schema's missing tables.
         */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            Files.createDirectories(path.toAbsolutePath().parent)
            val db = SqliteDatabase(Database.connect("jdbc:sqlite:$path", driver = "org.sqlite.JDBC"))
            db.write {
                SchemaUtils.create(*schema.tables.toTypedArray())
                exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
            }
            return db
        }
    }
}
