/*
 * Reads a Cargo-style TOML manifest and turns its dependency tables into either build-panel group
 * nodes or a map of requested dependencies keyed by crate name. Both public methods parse with the
 * shared TomlMapper and gather the plain dependencies, dev-dependencies and build-dependencies
 * tables, then the same tables under each target entry. Each dependency's source line comes from
 * LineLocator, searching the manifest split into lines. Manifest text that fails to parse yields
 * an empty result instead of an exception.
 */
package app.build

import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.DependencyNodeResponse
import com.altatix.compiler.structure.dependency.CargoLockGraph
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

object ManifestDependencies {

    /**
     * This order fixes the order of panel groups and of map insertion, so with putIfAbsent it
     * decides which section wins for a name listed twice.
     */
    private val dependencySections = listOf("dependencies", "dev-dependencies", "build-dependencies")

    private val tomlMapper = TomlMapper.builder().build()

    fun toPanelNodes(ownerName: String, manifest: String): List<BuildPanelNodeResponse> {
        // Any TOML parse error is swallowed here, so a malformed manifest produces no nodes.
        val root = runCatching { tomlMapper.readTree(manifest) }.getOrNull() ?: return emptyList()
        val lines = manifest.lines()
        // Section paths are either [section] or ["target", <target name>, section]
        val sections = buildList {
            dependencySections.forEach { section -> root[section]?.let { add(listOf(section) to it) } }
            root.path("target").properties().forEach { (targetName, target) ->
                dependencySections.forEach { section ->
                    target[section]?.let { add(listOf("target", targetName, section) to it) }
                }
            }
        }
        return buildList {
            sections.forEach { (sectionPath, deps) ->
                val sectionKey = sectionPath.joinToString(".")
                // For example, the path target, cfg(unix), dev-dependencies gets the label
                // "dev-dependencies (cfg(unix))" and the key "target.cfg(unix).dev-dependencies".
                val sectionLabel = if (sectionPath.first() == "target") {
                    "${sectionPath[2]} (${sectionPath[1]})"
                } else {
                    sectionPath.single()
                }
                // A spec is either a bare version string or a table. A table's package field
                // renames the crate, so the reported name can differ from the key, and a path
                // field marks the dependency as a project.
                val depNodes = deps.properties().map { (name, spec) ->
                    val isPath = spec["path"] != null
                    BuildPanelNodeResponse(
                        id = "dependency:$ownerName:$sectionKey:$name",
                        name = name,
                        kind = "dependency",
                        description = describeSpec(spec),
                        file = ownerName,
                        line = LineLocator.findLine(lines, sectionPath, name),
                        dependency = DependencyNodeResponse(
                            name = spec["package"]?.asString() ?: name,
                            kind = if (isPath) "project" else "library",
                            range = if (spec.isString) spec.asString() else spec["version"]?.asString(),
                            scope = sectionPath.last(),
                        ),
                    )
                }
                // Empty tables add no group. A group's description is its child count.
                if (depNodes.isNotEmpty()) {
                    add(
                        BuildPanelNodeResponse(
                            id = "dependencies:$ownerName:$sectionKey",
                            name = sectionLabel,
                            kind = "group",
                            file = ownerName,
                            description = depNodes.size.toString(),
                            children = depNodes,
                        ),
                    )
                }
            }
        }
    }

    fun toDependencyMap(manifest: String, workspaceManifest: String?): Map<String, Pair<CargoLockGraph.Asked, Int?>> {
        val root = runCatching { tomlMapper.readTree(manifest) }.getOrNull() ?: return emptyMap()
        // The workspace manifest is optional, and if it fails to parse, inheritance is simply
        // disabled. Absent tables become missing nodes, so the lookup below returns null.
        val workspaceDependencies = workspaceManifest?.let { runCatching { tomlMapper.readTree(it) }.getOrNull() }
            ?.path("workspace")?.path("dependencies")
        val lines = manifest.lines()
        return buildList {
            dependencySections.forEach { section -> root[section]?.let { add(listOf(section) to it) } }
            root.path("target").properties().forEach { (targetName, target) ->
                dependencySections.forEach { section ->
                    target[section]?.let { add(listOf("target", targetName, section) to it) }
                }
            }
        }.fold(mutableMapOf<String, Pair<CargoLockGraph.Asked, Int?>>()) { acc, (sectionPath, deps) ->
            val kind = when (sectionPath.last()) {
                "dev-dependencies" -> "dev"
                "build-dependencies" -> "build"
                else -> null
            }
            // kind is null for plain dependencies, "dev" or "build" otherwise.
            deps.properties().forEach { (name, raw) ->
                // `workspace = true` entries take their spec from the workspace manifest when available
                val spec = raw["workspace"]?.takeIf { it.asBoolean() }?.let { workspaceDependencies?.get(name) } ?: raw
                // A package rename in the workspace spec takes precedence over a local one, which
                // takes precedence over the key.
                val dependencyName = spec["package"]?.asString() ?: (raw["package"]?.asString() ?: name)
                val versionReq = if (spec.isString) spec.asString() else spec["version"]?.asString()
                // The first sighting wins. If serde appears in dependencies and in
                // dev-dependencies, the map keeps kind null and the line from dependencies.
                acc.putIfAbsent(
                    dependencyName,
                    CargoLockGraph.Asked(kind, versionReq) to LineLocator.findLine(lines, sectionPath, name),
                )
            }
            acc
        }
    }

    private fun describeSpec(spec: JsonNode): String? {
        if (spec.isString) return spec.asString()
        val version = spec["version"]?.asString()
        return when {
            // Checks run in order: workspace, then path, then git, then version. A table with both
            // path and version shows only the path.
            spec["workspace"]?.asBoolean() == true -> "workspace"
            spec["path"] != null -> "path ${spec["path"].asString()}"
            spec["git"] != null -> {
                val repo = spec["git"].asString().removePrefix("https://").removeSuffix(".git")
                val ref = listOf("branch", "tag", "rev").firstNotNullOfOrNull { key ->
                    spec[key]?.asString()?.let { " $key $it" }
                }.orEmpty()
                "git $repo$ref"
            }
            else -> version
        }
    }
}
