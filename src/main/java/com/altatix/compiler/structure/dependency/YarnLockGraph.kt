package com.altatix.compiler.structure.dependency

/**
 * Reads a yarn.lock (classic v1 or Berry) into the [DependencyGraph] of one package: its own
 * dependencies as installed, then theirs. A yarn.lock holds no package's own declarations, so the
 * caller hands them in; dependencies on workspace packages become project nodes with theirs.
 */
object YarnLockGraph {
    /** A dependency a package.json declares: [kind] is its scope (null for plain dependencies). */
    data class Own(val name: String, val kind: String?, val range: String)

    private class Entry(val name: String, var version: String? = null, val dependencies: MutableList<Pair<String, String>> = mutableListOf())

    /**
     * @param workspaces workspace package names to their folders, relative to the lockfile's.
     * @param ownOf the declarations of a workspace folder.
     */
    fun build(
        text: String,
        projectDir: String,
        own: List<Own>,
        workspaces: Map<String, String>,
        ownOf: (String) -> List<Own>,
    ): DependencyGraph? {
        val entries = parse(text).takeIf { it.isNotEmpty() } ?: return null
        val ids = linkedMapOf("workspace:$projectDir" to 0)
        val nodes = mutableListOf(Triple(projectDir.substringAfterLast('/').ifEmpty { "." }, null as String?, "project"))
        val pending = mutableListOf<List<Triple<String, String, String?>>>(own.map { Triple(it.name, it.range, it.kind) })
        val edges = mutableListOf<List<DependencyEdge>>()
        while (edges.size < pending.size) {
            edges += pending[edges.size].map { (name, range, scope) ->
                val dir = workspaces[name]
                if (dir != null && (range.startsWith("workspace:") || entries["$name@$range"] == null)) {
                    val to = ids.getOrPut("workspace:$dir") {
                        nodes += Triple(name, null, "project")
                        pending += ownOf(dir).filter { it.kind != "dev" }.map { Triple(it.name, it.range, it.kind) }
                        nodes.size - 1
                    }
                    return@map DependencyEdge(to = to, scope = scope, range = range)
                }
                val entry = entries["$name@$range"] ?: entries["$name@npm:$range"]
                    ?: return@map DependencyEdge(to = null, unresolved = "$name@$range", failure = "Not in yarn.lock", scope = scope)
                val to = ids.getOrPut("package:${entry.name}@${entry.version}") {
                    nodes += Triple(entry.name, entry.version, "library")
                    pending += entry.dependencies.map { (n, r) -> Triple(n, r, null) }
                    nodes.size - 1
                }
                DependencyEdge(to = to, scope = scope, range = range)
            }
        }
        return DependencyGraph(nodes.mapIndexed { i, (name, version, kind) -> DependencyComponent(name, kind, version, edges[i]) })
    }

    /** Every descriptor (`name@range`) of the lockfile to the entry it resolves to. */
    private fun parse(text: String): Map<String, Entry> {
        val byDescriptor = mutableMapOf<String, Entry>()
        var entry: Entry? = null
        var inDependencies = false
        for (line in text.lines()) {
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val indent = line.length - line.trimStart().length
            val content = line.trim()
            when {
                indent == 0 && content.endsWith(":") -> {
                    val descriptors = content.removeSuffix(":").split(",").map { it.trim().trim('"') }.filter { it.isNotEmpty() }
                    val first = descriptors.firstOrNull() ?: continue
                    val created = Entry(first.substring(0, first.indexOf('@', 1).takeIf { it > 0 } ?: first.length))
                    for (descriptor in descriptors) byDescriptor[descriptor] = created
                    entry = created
                    inDependencies = false
                }
                entry == null -> continue
                indent == 2 -> {
                    val (key, value) = splitPair(content)
                    if (key == "version") entry.version = value
                    inDependencies = key == "dependencies" || key == "optionalDependencies"
                }
                indent == 4 && inDependencies -> entry.dependencies += splitPair(content)
            }
        }
        return byDescriptor
    }

    /** `name "value"` (v1) or `name: value` (Berry), quotes dropped. */
    private fun splitPair(content: String): Pair<String, String> {
        val colon = Regex("""^("[^"]+"|[^\s:"]+):?\s+(.*)$""").matchEntire(content)
            ?: return content.trimEnd(':').trim('"') to ""
        return colon.groupValues[1].trim('"') to colon.groupValues[2].trim().trim('"')
    }
}
