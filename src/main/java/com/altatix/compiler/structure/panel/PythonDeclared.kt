/*
 * Reads Python dependency declarations from TOML project files and requirements files into flat
 * Declared records, then turns those records into build panel tree nodes and lock graph requests.
 * parsePyproject reads the content twice: Jackson's TomlMapper supplies the values, and TomlTree
 * supplies source line numbers. It walks the project dependencies, optional extras,
 * dependency-groups, uv dev-dependencies and Poetry tables in a fixed order. String arrays go
 * through Requirements.parse, while Poetry tables are read key by key. Records are grouped by
 * group for the panel and deduplicated by name for the lock graph.
 */
package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.compiler.structure.dependency.PythonLockGraph
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.python.Requirements
import app.build.NameNormalizer
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

internal object PythonDeclared {
    private val tomlMapper = TomlMapper.builder().build()
    /**
     * Substrings matched, case-sensitively, against a requirements file name; any match gives
     * every entry in that file the scope "dev".
     */
    private val devGroupNames = listOf("dev", "test", "lint", "doc")

    fun parsePyproject(path: String, content: String): List<Declared> {
        // Unparseable TOML yields an empty list instead of an exception. Jackson's path() returns
        // a missing node for absent keys, so absent sections add nothing below.
        val document = runCatching { tomlMapper.readTree(content) }.getOrNull() ?: return emptyList()
        val layout = TomlTree.parse(content)
        val declared = mutableListOf<Declared>()
        // Main project dependencies use the group "dependencies" and a null scope.
        collectStringDependencies(
            layout,
            path,
            declared,
            "dependencies",
            null,
            document.path("project").path("dependencies"),
            listOf("project", "dependencies"),
        )
        // Each extra becomes its own group, with the same label used as the scope, for example
        // "extra test".
        document.path("project").path("optional-dependencies").properties().forEach { (extra, requirements) ->
            collectStringDependencies(
                layout,
                path,
                declared,
                "extra $extra",
                "extra $extra",
                requirements,
                listOf("project", "optional-dependencies", extra),
            )
        }
        document.path("dependency-groups").properties().forEach { (group, requirements) ->
            collectStringDependencies(
                layout,
                path,
                declared,
                group,
                group,
                requirements,
                listOf("dependency-groups", group),
            )
        }
        // uv dev-dependencies share the group "dev" with a dependency-groups entry named dev, so
        // the distinctBy at the end keeps the earlier copy of a duplicated name.
        collectStringDependencies(
            layout,
            path,
            declared,
            "dev",
            "dev",
            document.path("tool").path("uv").path("dev-dependencies"),
            listOf("tool", "uv", "dev-dependencies"),
        )
        val poetry = document.path("tool").path("poetry")
        collectTableDependencies(
            declared,
            path,
            layout,
            "dependencies",
            null,
            poetry.path("dependencies"),
            listOf("tool", "poetry", "dependencies"),
        )
        collectTableDependencies(
            declared,
            path,
            layout,
            "dev",
            "dev",
            poetry.path("dev-dependencies"),
            listOf("tool", "poetry", "dev-dependencies"),
        )
        // Each Poetry group reads its nested dependencies table and uses the group name as both
        // group and scope.
        poetry.path("group").properties().forEach { (group, details) ->
            collectTableDependencies(
                declared,
                path,
                layout,
                group,
                group,
                details.path("dependencies"),
                listOf("tool", "poetry", "group", group, "dependencies"),
            )
        }
        // Keeps the first record per group and name pair, so sections collected earlier win. The
        // same name in different groups is kept once per group.
        return declared.distinctBy { it.group to it.name }
    }

    fun parseRequirements(path: String, content: String): List<Declared> {
        // Only the bare file name is used as the group label and for the dev check; the full path
        // is kept as the record's file.
        val fileName = path.substringAfterLast('/')
        // Files whose name mentions a dev-like group get the "dev" scope.
        val scope = "dev".takeIf { devGroupNames.any(fileName::contains) }
        return Requirements.parseAll(content).map { requirement ->
            Declared(fileName, scope, NameNormalizer.normalize(requirement.name), requirement.range, path, requirement.line, requirement.extras)
        }
    }

    fun toBuildPanelNodes(declared: List<Declared>): List<BuildPanelNodeResponse> {
        // Group ids and the group's file come from its first record. The description is the entry
        // count, so three dependencies give "3".
        return declared.groupBy { it.group }.map { (group, dependencies) ->
            BuildPanelNodeResponse(
                id = "dependencies:${dependencies.first().file}:$group",
                name = group,
                kind = "group",
                description = dependencies.size.toString(),
                file = dependencies.first().file,
                children = dependencies.map { declared ->
                    BuildPanelNodeResponse(
                        id = "dependency:${declared.file}:$group:${declared.name}",
                        name = declared.name,
                        kind = "dependency",
                        description = declared.range,
                        file = declared.file,
                        line = declared.line,
                        dependency = DependencyNodeResponse(
                            declared.name,
                            "library",
                            scope = declared.scope,
                            range = declared.range,
                        ),
                    )
                },
            )
        }
    }

    /**
     * Keeps the first record for each name, so its scope and range win. For example, a name listed
     * under "dependencies" and then under "dev" is requested with a null scope.
     */
    fun toAskedRequests(declared: List<Declared>): List<PythonLockGraph.Asked> {
        return declared
            .distinctBy { it.name }
            .map { declared ->
                PythonLockGraph.Asked(declared.name, declared.scope, declared.range, declared.extras)
            }
    }

    private fun createDeclared(
        group: String,
        scope: String?,
        requirement: String,
        file: String,
        line: Int?,
    ): Declared? {
        // An unparseable requirement string returns null, and the collector skips it.
        val (name, range, extras) = parseRequirementTriple(requirement) ?: return null
        return Declared(group, scope, name, range, file, line, extras)
    }

    private fun parseRequirementTriple(requirement: String): Triple<String, String?, Set<String>>? {
        val parsed = Requirements.parse(requirement) ?: return null
        return Triple(NameNormalizer.normalize(parsed.name), parsed.range, parsed.extras)
    }

    private fun collectStringDependencies(
        layout: TomlTree?,
        file: String,
        declared: MutableList<Declared>,
        group: String,
        scope: String?,
        dependencies: JsonNode,
        sectionPath: List<String>,
    ) {
        // Line numbers are matched by position: the index-th string in the array takes the
        // index-th layout entry under sectionPath, and it takes null when there are fewer entries.
        val entries = layout?.entries()?.filter { it.path == sectionPath } ?: emptyList()
        dependencies.toList()
            .filter { it.isString }
            .forEachIndexed { index, dependency ->
                val entry = entries.getOrNull(index)
                createDeclared(group, scope, dependency.asString(), file, entry?.line)?.let(declared::add)
            }
    }

    private fun collectTableDependencies(
        declared: MutableList<Declared>,
        file: String,
        layout: TomlTree?,
        group: String,
        scope: String?,
        dependencies: JsonNode,
        sectionPath: List<String>,
    ): MutableList<Declared> {
        // The "python" key is skipped because Poetry uses it for the interpreter constraint, not
        // for a package.
        dependencies.properties()
            .filter { it.key != "python" }
            .forEach { (name, requirement) ->
                val range = when {
                    // A plain string such as "^2.0" is the range itself. In a table, a missing or
                    // empty version gives a null range.
                    requirement.isString -> requirement.asString()
                    else -> requirement.path("version").asString("").ifEmpty { null }
                }
                val extras = requirement.path("extras").toList()
                    .filter { it.isString }
                    .map { it.asString() }
                    .toSet()
                // The line comes from the layout key lookup; it is null when no layout is
                // available.
                declared.add(Declared(group, scope, NameNormalizer.normalize(name), range, file, layout?.lineOf(sectionPath, name), extras))
            }
        // Returns the same list it was given; parsePyproject ignores this result.
        return declared
    }

    /**
     * One dependency entry. scope is null for runtime dependencies, and name is already
     * normalized.
     */
    data class Declared(
        val group: String,
        val scope: String?,
        val name: String,
        val range: String?,
        val file: String,
        val line: Int?,
        val extras: Set<String> = emptySet(),
    )
}
