/*
 * Stores measures keyed by root, unit and id, each with a start time, a value and steps text.
 */
package app.build

import org.jetbrains.exposed.v1.core.Table

object MeasuresTable : Table("measures") {
	val rootColumn = text("root")
	val unitColumn = text("unit")
	val idColumn = text("id")
	val startedAtColumn = long("started_at")
	val valueColumn = text("value")
	val stepsColumn = text("steps")

	override val primaryKey = PrimaryKey(rootColumn, unitColumn, idColumn)

	init {
		// The index is non-unique, so many rows may share the same root, unit and start time.
		index(
			customIndexName = "measures_history",
			isUnique = false,
			rootColumn,
			unitColumn,
			startedAtColumn,
		)
	}
}
