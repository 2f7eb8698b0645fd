package app.build

import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Reads a text bun.lock (JSON with trailing commas) into the [DependencyGraph] of one workspace:
 * its dependencies at the versions Bun installed, then theirs. A package key `a/b` is the `b` that
 * `a` sees, like a nested node_modules; workspace packages become project nodes.
 */
object BunLockParser {
    private val mapper = JsonMapper.builder().enable(JsonReadFeature.ALLOW_TRAILING_COMMA).build()
    private val sections = listOf("dependencies" to null, "devDependencies" to "dev", "optionalDependencies" to "optional")

    /** Null when the text is not a bun.lock or [projectDir] (`""` for the root) is not one of its workspaces. */
    fun parse(text: String, projectDir: String): DependencyGraph? {
        val lock = runCatching { mapper.readTree(text) }.getOrNull() ?: return null
        val workspaces = lock.path("workspaces")
        val root = workspaces.path(projectDir).takeIf { it.isObject } ?: return null
        val packages = lock.path("packages")
        val ids = linkedMapOf("workspace:$projectDir" to 0)
        // Each node: its key in `packages` ("" for the asked workspace), name, version and the tables it depends by.
        val queue = mutableListOf(Node("", root.path("name").asString(projectDir.ifEmpty { "." }), null, root, true))
        val edges = mutableListOf<List<DependencyEdge>>()
        while (edges.size < queue.size) {
            val from = queue[edges.size]
            edges += sections.filter { from.project || it.second != "dev" }.flatMap { (section, scope) ->
                from.meta.path(section).properties().map { (name, range) ->
                    // The closest nested entry wins: "a/b/c", then "a/c", then "c".
                    val key = generateSequence(from.key) { k -> k.substringBeforeLast('/', "").takeIf { k.isNotEmpty() } }
                        .map { if (it.isEmpty()) name else "$it/$name" }
                        .firstOrNull { packages.has(it) }
                        ?: return@map DependencyEdge(to = null, unresolved = "$name@${range.asString()}", failure = "Not in bun.lock", scope = scope)
                    val entry = packages.path(key)
                    val ident = entry.path(0).asString("")
                    val version = ident.substring(ident.indexOf('@', 1) + 1)
                    val workspace = version.startsWith("workspace:")
                    val to = ids.getOrPut(if (workspace) "workspace:${version.removePrefix("workspace:")}" else "package:$ident") {
                        val meta = if (workspace) workspaces.path(version.removePrefix("workspace:")) else entry.firstOrNull { it.isObject } ?: entry.path(2)
                        queue += Node(key, name, version.takeUnless { workspace }, meta, workspace); queue.size - 1
                    }
                    DependencyEdge(to = to, scope = scope, range = range.asString())
                }
            }
        }
        return DependencyGraph(queue.mapIndexed { i, node ->
            DependencyComponent(node.name, if (node.project) "project" else "library", node.version, edges[i])
        })
    }

    private class Node(val key: String, val name: String, val version: String?, val meta: JsonNode, val project: Boolean)
}
