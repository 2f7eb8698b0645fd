/*
 * Reads package.json text with a streaming parser and collects each string-valued entry from the
 * four tables in TABLE_KINDS, together with its table and the line of its key. It then groups
 * those entries into one group node per table, each holding one dependency node per entry. The
 * parser tracks nesting depth: depth 1 is inside the root object and depth 2 is inside a table.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.Json
import tools.jackson.core.JsonToken

/**
 * Parses the dependency tables out of a *single* package.json and turns them into panel nodes.
 */
object PackageJsonDependencies {
    /**
     * Maps each table name to the scope reported on its dependency nodes, with null for plain
     * dependencies; insertion order also fixes the order of the groups.
     */
    val TABLE_KINDS = linkedMapOf("dependencies" to null, "devDependencies" to "dev", "peerDependencies" to "peer", "optionalDependencies" to "optional")

    /** A declared dependency, with its 1-based line in package.json. */
    data class Declared(val table: String, val name: String, val range: String, val line: Int)

    /**
     * Any parse failure returns an empty list, which drops entries already collected.
     */
    fun parseDependencies(json: String): List<Declared> = runCatching {
        val out = mutableListOf<Declared>()
        Json.mapper.createParser(json).use { p ->
            var depth = 0
            var table: String? = null
            var t = p.nextToken()
            while (t != null) {
                when (t) {
                    JsonToken.START_OBJECT, JsonToken.START_ARRAY -> depth++
                    JsonToken.END_OBJECT, JsonToken.END_ARRAY -> { depth--; if (depth <= 1) table = null }
                    JsonToken.PROPERTY_NAME -> {
                        val key = p.currentName()
                        // Any other top-level key sets table to null, so the contents of unrelated
                        // objects are ignored.
                        if (depth == 1) table = key.takeIf { it in TABLE_KINDS }
                        else if (depth == 2 && table != null) {
                            // the key's line is what we want.
                            val line = p.currentTokenLocation().lineNr
                            // A nested object or array starts here, past the loop's own depth
                            // counting, so depth is raised by hand to stay balanced when its END
                            // token arrives.
                            val value = p.nextToken()
                            if (value == JsonToken.VALUE_STRING) out += Declared(table, key!!, p.string, line)
                            else if (value == JsonToken.START_OBJECT || value == JsonToken.START_ARRAY) depth++ // nested, unlikely — skip
                        }
                    }
                    else -> {}
                }
                t = p.nextToken()
            }
        }
        out
    }.getOrDefault(emptyList())

    /**
     * Tables with no entries get no group, and entries keep their parse order; ranges starting
     * with workspace:, file: or link: are marked "project", and all others "library".
     */
    fun buildPanelNodes(projectId: String, declared: List<Declared>): List<com.altatix.client.response.BuildPanelNodeResponse> = declared
        .groupBy { it.table }
        .toSortedMap(compareBy { TABLE_KINDS.keys.indexOf(it) })
        .map { (table, deps) ->
            com.altatix.client.response.BuildPanelNodeResponse(
                id = "dependencies:$projectId:$table",
                name = table,
                kind = "group",
                description = deps.size.toString(),
                file = projectId,
                children = deps.map { d ->
                    com.altatix.client.response.BuildPanelNodeResponse(
                        id = "dependency:$projectId:$table:${d.name}",
                        name = d.name,
                        kind = "dependency",
                        description = d.range,
                        file = projectId,
                        line = d.line,
                        dependency = com.altatix.client.response.DependencyNodeResponse(
                            name = d.name,
                            kind = if (d.range.startsWith("workspace:") || d.range.startsWith("file:") || d.range.startsWith("link:")) "project" else "library",
                            range = d.range,
                            scope = TABLE_KINDS[table]
                        )
                    )
                }
            )
        }
}
