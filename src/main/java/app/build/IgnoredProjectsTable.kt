/*
 * Records each ignored project directory under a root, along with its ignored-at time.
 */
package app.build

import org.jetbrains.exposed.v1.core.Table

object IgnoredProjectsTable : Table("ignored_projects") {
	val rootColumn = text("root")
	val dirColumn = text("dir")
	val ignoredAtColumn = long("ignored_at")

	override val primaryKey = PrimaryKey(rootColumn, dirColumn)
}
