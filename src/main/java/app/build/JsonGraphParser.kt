package app.build

import com.altatix.client.Json
import com.altatix.compiler.structure.dependency.DependencyComponent
import com.altatix.compiler.structure.dependency.DependencyEdge
import com.altatix.compiler.structure.dependency.DependencyGraph
import tools.jackson.databind.JsonNode

/**
 * Parses a JSON dependency tree into a [DependencyGraph]. The traversal is iterative
 * (explicit queues), so deep trees do not grow the call stack. The root node becomes
 * the `project` component; every other node is a `library`.
 */
object JsonGraphParser {
    private val sectionKeys = listOf("dependencies", "indirectDependencies", "cycles")

    /**
     * Parse the tree whose root is the `{`-object starting at the first `{` in [raw].
     * Returns null when there is no `{`, on a parse error, or when the root is not an
     * object with a `key`, a string `name` and a `dependencies` array.
     */
    fun buildGraph(raw: String): DependencyGraph? {
        // Any text before the first `{` is ignored.
        val start = raw.indexOf('{').takeIf { it >= 0 } ?: return null
        val root = runCatching { Json.mapper.readTree(raw.substring(start)) }.getOrNull()
        if (root == null || !root.isObject || nodeKey(root) == null || !root.path("name").isString || !root.path("dependencies").isArray) return null

        fun sectionNodes(n: JsonNode): List<JsonNode> = sectionKeys.flatMap { key -> n.path(key).filter { it.isObject } }

        /**
         * Node-by-key, richest-copy wins: among nodes sharing a key, the one with the most
         * section children is kept. Nodes flagged `unused` or `unexpanded` are never stored.
         */
        fun nodeForKey(): Map<String, JsonNode> {
            val map = HashMap<String, JsonNode>()
            // This is a stack, so the order is depth-first. Because of the >= test, a later-popped
            // copy with equally many section children replaces the stored one.
            val work = ArrayDeque(listOf(root))
            while (work.isNotEmpty()) {
                val n = work.removeLast()
                val k = nodeKey(n) ?: continue
                if (!(n.isFlagSet("unused") || n.isFlagSet("unexpanded"))) {
                    if (sectionNodes(n).size >= (map[k]?.let { sectionNodes(it).size } ?: 0)) map[k] = n
                }
                // Children are queued even for flagged nodes, so copies nested under an unused or
                // unexpanded node are still found.
                sectionKeys.forEach { key -> n.path(key).forEach { if (it.isObject) work.add(it) } }
            }
            return map
        }
        val nodeForKey = nodeForKey()

        // Breadth-first over keys. A key gets its index when first reached and is queued
        // at the same time, so adjacency[i] is filled in the same order as nodes[i].
        val rootKey = nodeKey(root)!!
        val index = LinkedHashMap<String, Int>()
        val nodes = mutableListOf<Pair<String, String?>>() // name  to  version
        val adjacency = mutableListOf<List<DependencyEdge>>()
        index[rootKey] = 0
        nodes.add(nameOf(root, rootKey) to root.path("version").asVersionOrNull())
        val work = ArrayDeque(listOf(rootKey))
        while (work.isNotEmpty()) {
            val parentKey = work.removeFirst()
            // A key with no stored node still becomes a component but has no outgoing edges. This
            // happens, for example, when every copy of it is flagged.
            val kids = nodeForKey[parentKey]?.let(::sectionNodes) ?: emptyList()
            // Keys of the children not flagged `unused`; an unused child whose
            // `name@resolvedVersion` is one of them is skipped.
            val declaredRaw = kids.filter { !it.isFlagSet("unused") }.mapNotNullTo(HashSet(), ::nodeKey)
            val resolved = LinkedHashMap<Int, DependencyEdge>()
            kids.forEach { kid ->
                val kidKey = nodeKey(kid) ?: ""
                val isResolved = kid.isFlagSet("unused")
                val kidName = nameOf(kid, kidKey)
                // An unused child without a usable `resolvedVersion` produces no edge.
                val kidVersion = if (isResolved) kid.path("resolvedVersion").asVersionOrNull() ?: return@forEach
                                 else kid.path("version").asVersionOrNull()
                val targetKey = if (isResolved) "$kidName@$kidVersion" else (nodeKey(kid) ?: return@forEach)
                if (isResolved && targetKey in declaredRaw) return@forEach
                val target = index.getOrPut(targetKey) {
                    nodes.add(kidName to kidVersion)
                    work.add(targetKey)
                    nodes.size - 1
                }
                // No self-edges; the first edge to a target wins.
                if (target != index[parentKey]) {
                    // Resolved edges carry the child's `version`, and declared edges carry its
                    // `originalVersion`.
                    resolved.putIfAbsent(target, DependencyEdge(target, kid.path(if (isResolved) "version" else "originalVersion").asVersionOrNull()))
                }
            }
            // Each key is queued only once, when it first gets an index, so adjacency ends with
            // the same length as nodes.
            adjacency.add(resolved.values.toList())
        }
        return DependencyGraph(
            nodes.mapIndexed { i, (name, version) -> DependencyComponent(name, if (i == 0) "project" else "library", version, adjacency[i]) },
        )
    }

    /**
     * A missing, non-string or blank key counts as no key.
     */
    private fun nodeKey(n: JsonNode): String? = n.path("key").let { if (it.isString) it.asString() else null }?.takeIf { it.isNotBlank() }

    /** The non-blank string `name`, else the part of [key] before `@`. */
    private fun nameOf(n: JsonNode, key: String): String =
        n.path("name").let { if (it.isString) it.asString() else null }?.takeIf { it.isNotBlank() } ?: key.substringBefore('@')

    private fun JsonNode.isFlagSet(field: String): Boolean {
        val f = path(field)
        // Only a JSON boolean true counts, and the string "true" does not.
        return f.isBoolean && f.asBoolean()
    }

    /** The literal string `"_"` stands for no version — map it (and blanks) to null. */
    private fun JsonNode.asVersionOrNull(): String? {
        val s = if (isString) asString() else null
        return if (s.isNullOrBlank() || s == "_") null else s
    }
}
