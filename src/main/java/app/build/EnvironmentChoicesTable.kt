/*
 * Stores one chosen text value per root, project and kind, with the choice time as a long.
 */
package app.build

import org.jetbrains.exposed.v1.core.Table

object EnvironmentChoicesTable : Table("environment_choices") {
	val rootColumn = text("root")
	val projectColumn = text("project")
	val kindColumn = text("kind")
	val valueColumn = text("value")
	val chosenAtColumn = long("chosen_at")

	override val primaryKey = PrimaryKey(rootColumn, projectColumn, kindColumn)
}
