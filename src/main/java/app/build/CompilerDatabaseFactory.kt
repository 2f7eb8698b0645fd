/*
 * Opens compiler.db in the given directory using a version 1 schema named compiler that registers
 * eight tables.
 */
package app.build

import com.altatix.sqlite.SqliteDatabase

import java.nio.file.Path

object CompilerDatabaseFactory {
	fun openDatabase(dir: Path): SqliteDatabase = SqliteDatabase.open(
		path = dir.resolve("compiler.db"),
		schema = SqliteDatabase.Schema(
			version = 1,
			tables = listOf(
				BuildsTable,
				MeasuresTable,
				PanelSyncsTable,
				EnvironmentChoicesTable,
				ServerSyncsTable,
				PanelDependencyGraphsTable,
				PanelSyncFactsTable,
				IgnoredProjectsTable,
			),
			name = "compiler",
		),
	)
}
