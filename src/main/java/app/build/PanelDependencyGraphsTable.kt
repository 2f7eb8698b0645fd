/*
 * Stores one text value per root, project and graph key, so each project can hold several graphs.
 */
package app.build

import org.jetbrains.exposed.v1.core.Table

object PanelDependencyGraphsTable : Table("panel_dependency_graphs") {
	val rootColumn = text("root")
	val projectColumn = text("project")
	val graphKeyColumn = text("graph_key")
	val valueColumn = text("value")

	override val primaryKey = PrimaryKey(rootColumn, projectColumn, graphKeyColumn)
}
