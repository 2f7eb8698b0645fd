/*
 * Exposed table that holds one text value per root and unit pair.
 */
package app.build

import org.jetbrains.exposed.v1.core.Table

object BuildsTable : Table("builds") {
	val rootColumn = text("root")
	val unitColumn = text("unit")
	val valueColumn = text("value")

	override val primaryKey = PrimaryKey(rootColumn, unitColumn)
}
