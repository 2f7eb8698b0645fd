package app.build

import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import tools.jackson.dataformat.yaml.YAMLMapper
import java.nio.file.Path

/**
 * Reads a pnpm-lock.yaml (v5 to v9) into the [DependencyGraph] of one importer: its dependencies
 * at the versions pnpm installed, then theirs (from `snapshots`, or `packages` before v9).
 * Workspace links (`link:../lib`) become project nodes with that importer's dependencies.
 */
object PnpmLockParser {
    private val yaml = YAMLMapper.builder().build()
    private val sections = listOf("dependencies" to null, "devDependencies" to "dev", "optionalDependencies" to "optional")

    /** Null when the text is not YAML or [importerId] (`.` for the root) is not an importer. */
    fun parse(text: String, importerId: String): DependencyGraph? {
        val lock = runCatching { yaml.readTree(text) }.getOrNull() ?: return null
        val importers = lock.path("importers")
        val root = if (importers.isObject) importers.path(importerId) else lock
        if (!root.isObject) return null
        val snapshots = lock.path("snapshots").takeIf { it.isObject } ?: lock.path("packages")
        val ids = linkedMapOf("importer:$importerId" to 0)
        // Each node: its name, version (null for importers), importer id or snapshot, and its edges once walked.
        val queue = mutableListOf(Triple(importerId, null as String?, root))
        val importerOf = mutableMapOf(0 to importerId)
        val edges = mutableListOf<List<DependencyEdge>>()
        while (edges.size < queue.size) {
            val index = edges.size
            val (_, _, node) = queue[index]
            val importer = importerOf[index]
            edges += sections.flatMap { (section, scope) ->
                node.path(section).properties().map { (name, value) ->
                    val range = if (value.isObject) value.path("specifier").asString(null) else null
                    val version = (if (value.isObject) value.path("version") else value).asString("")
                    if (version.startsWith("link:") && importer != null) {
                        val target = Path.of(if (importer == ".") "" else importer).resolve(version.removePrefix("link:")).normalize().toString().ifEmpty { "." }
                        val to = ids.getOrPut("importer:$target") {
                            importerOf[queue.size] = target
                            queue += Triple(name, null, importers.path(target)); queue.size - 1
                        }
                        return@map DependencyEdge(to = to, scope = scope, range = range)
                    }
                    val snapshot = listOf("$name@$version", "/$name@$version", "/$name/$version").firstOrNull { snapshots.has(it) }
                        ?: return@map DependencyEdge(to = null, unresolved = "$name@$version", failure = "Not in pnpm-lock.yaml", scope = scope)
                    val to = ids.getOrPut("package:$snapshot") {
                        queue += Triple(name, version.substringBefore('('), snapshots.path(snapshot)); queue.size - 1
                    }
                    DependencyEdge(to = to, scope = scope, range = range)
                }
            }
        }
        return DependencyGraph(queue.mapIndexed { i, (name, version, _) ->
            DependencyComponent(name, if (i in importerOf) "project" else "library", version, edges[i])
        })
    }
}
