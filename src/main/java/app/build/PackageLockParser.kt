package app.build

import com.altatix.client.Json
import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import tools.jackson.databind.JsonNode

/**
 * Parses a package-lock.json into a [DependencyGraph].
 *
 * A lockfile's `packages` map keys are node_modules paths: "" is the project
 * itself, "node_modules/foo" is a top-level dependency and
 * "node_modules/a/node_modules/b" a nested resolution. Every dependency edge
 * points at the entry it resolves to; installed packages become one node per
 * name and version ("lib:<name>@<version>"), the project and workspace
 * packages one node per path ("path:<key>").
 */
object PackageLockParser {

    /**
     * Returns null when the text is not JSON, has no object-valued `packages` map, or
     * `packageName` is not a key in it. Pass "" for the project root.
     */
    fun buildGraph(json: String, packageName: String): DependencyGraph? {
        // Parse failures are swallowed here and reported as a null graph, not thrown.
        val lock = runCatching { Json.mapper.readTree(json) }.getOrNull() ?: return null
        val packages = lock.get("packages") ?: return null
        if (!packages.isObject) return null
        val root = packages.get(packageName) ?: return null

        // Node key -> index in the queue. "path:<key>" for the project and
        // workspace packages, "lib:<name>@<version>" for installed packages.
        val ids = linkedMapOf<String, Int>()
        // (instance key, resolved package node) pairs, walked in discovery order.
        val queue = ArrayList<Pair<String, JsonNode>>()
        // Parallel to `queue`: entry i is appended when queue[i] is processed, so outEdges[i]
        // always holds the edges of node i.
        val outEdges = ArrayList<List<DependencyEdge>>()

        // The starting package is always node 0, so it is also component 0 of the result.
        ids["path:$packageName"] = 0
        queue.add(packageName to root)

        var qi = 0
        while (qi < queue.size) {
            val (instanceKey, pkg) = queue[qi]
            // Read before `qi` advances: only the first entry, the starting package, counts as the
            // root.
            val isRoot = qi == 0
            qi++

            val edges = ArrayList<DependencyEdge>()
            for ((section, relation) in dependencySections) {
                // Only the root package's dev dependencies are followed.
                if (!isRoot && relation == "dev") continue
                // A missing section reads as an empty node, so it adds no edges.
                for ((childName, spec) in pkg.path(section).properties()) {
                    val targetKey = resolveNodeKey(packages, instanceKey, childName)
                    edges += if (targetKey == null) {
                        // Missing peer/optional dependencies are skipped;
                        // anything else is reported as not in the lockfile.
                        if (relation == "peer" || relation == "optional") continue
                        // The `continue` above leaves before `+=` runs, so skipped peer and
                        // optional dependencies add no edge.
                        DependencyEdge(to = null, unresolved = "$childName@${spec.asString()}", failure = "Not in package-lock.json", scope = relation)
                    } else {
                        // Workspace members are symlinks: edges point at the
                        // member's own node_modules entry, whose "resolved"
                        // field names the workspace package path directly.
                        var resolvedKey = targetKey
                        // Never null, because resolveNodeKey only returns keys present in
                        // `packages`.
                        var child = packages.get(targetKey)
                        if (child.path("link").asBoolean(false)) {
                            resolvedKey = child.path("resolved").asString()
                            // If the link target has no entry, the link's own entry is used, but
                            // the node is still keyed by the resolved path.
                            child = packages.get(resolvedKey) ?: child
                        }
                        val nodeKey = if (resolvedKey.contains("node_modules/")) {
                            "lib:$childName@${child.path("version").asString()}"
                        } else {
                            "path:$resolvedKey"
                        }
                        // A node is queued only on first sight, so cycles end and `index` equals
                        // its queue position.
                        val index = ids.getOrPut(nodeKey) {
                            queue.add(resolvedKey to child)
                            queue.size - 1
                        }
                        DependencyEdge(to = index, scope = relation, range = spec.asString())
                    }
                }
            }
            outEdges += edges
        }

        // Components come out in queue order, so each edge's `node` index points into this list.
        val components = queue.mapIndexed { index, (key, pkg) ->
            val installed = key.contains("node_modules/")
            DependencyComponent(
                name = if (installed) key.substringAfterLast("node_modules/") else pkg.path("name").asString().ifEmpty { key.ifEmpty { "." } },
                kind = if (installed) "library" else "project",
                version = if (installed) pkg.path("version").asString() else null,
                dependencies = outEdges[index],
            )
        }
        return DependencyGraph(components)
    }

    /** "a/node_modules/b" → "a", any other non-empty path → "", "" → null. */
    private fun parentModulePath(path: String): String? {
        if (path.isEmpty()) return null
        // "node_modules/a/node_modules/b" gives "node_modules/a". "node_modules/a" has no leading
        // slash before "node_modules", so it gives "", the root.
        val i = path.lastIndexOf("/node_modules/")
        return if (i >= 0) path.substring(0, i) else ""
    }

    /**
     * Walks the lockfile's resolution chain: a package's dependency resolves by
     * looking in the package's own node_modules first, then each enclosing
     * package's, and finally the root. Nested node_modules paths of the project
     * package itself start at "node_modules/" without a parent component.
     */
    private fun resolveNodeKey(packages: JsonNode, from: String, name: String): String? {
        var current: String? = from
        while (current != null) {
            // From "node_modules/a", looking up "b" tries "node_modules/a/node_modules/b", then
            // "node_modules/b", then stops.
            val candidate = if (current.isEmpty()) "node_modules/$name" else "$current/node_modules/$name"
            if (packages.has(candidate)) return candidate

            current = parentModulePath(current)
        }
        return null
    }

    /**
     * This order is the order of each node's edges. A null relation marks a regular dependency.
     */
    private val dependencySections = listOf(
        "dependencies" to null,
        "devDependencies" to "dev",
        "optionalDependencies" to "optional",
        "peerDependencies" to "peer",
    )
}
