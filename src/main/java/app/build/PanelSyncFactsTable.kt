/*
 * Stores one text value per root, project and fact key, so each project can hold many facts.
 */
package app.build

import org.jetbrains.exposed.v1.core.Table

object PanelSyncFactsTable : Table("panel_sync_facts") {
	val rootColumn = text("root")
	val projectColumn = text("project")
	val factKeyColumn = text("fact_key")
	val valueColumn = text("value")

	override val primaryKey = PrimaryKey(rootColumn, projectColumn, factKeyColumn)
}
