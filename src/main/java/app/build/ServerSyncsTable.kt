/*
 * Declares the server_syncs table with Exposed: text identity columns, long start and end times,
 * an outcome and an optional task.
 */
package app.build

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Server sync intervals, one row per (root, project, language, startedAt).
 */
object ServerSyncsTable : Table("server_syncs") {
    val root: Column<String> = text("root")
    val project: Column<String> = text("project")
    val language: Column<String> = text("language")
    val kind: Column<String> = text("kind")
    val startedAt: Column<Long> = long("started_at")
    val endedAt: Column<Long> = long("ended_at")
    val task: Column<String?> = text("task").nullable()
    val outcome: Column<String> = text("outcome")

    /**
     * Because kind, endedAt, task and outcome sit outside the key, two syncs that match on the
     * four key columns cannot both be stored.
     */
    override val primaryKey: PrimaryKey = PrimaryKey(root, project, language, startedAt)
}
