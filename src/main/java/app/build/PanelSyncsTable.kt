/*
 * Defines the Exposed table panel_syncs, with one row per root and project pair holding a sync
 * time, hash and value.
 */
package app.build

import org.jetbrains.exposed.v1.core.Table

object PanelSyncsTable : Table("panel_syncs") {
    val root = text("root")
    val project = text("project")
    val syncedAt = long("synced_at")
    val hash = text("hash")
    val value = text("value")

    override val primaryKey = PrimaryKey(root, project)
}
