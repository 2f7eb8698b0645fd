package com.altatix.compiler.structure.dependency

import tools.jackson.dataformat.toml.TomlMapper

/**
 * Builds a crate's resolved [DependencyGraph] from a `Cargo.lock`: the crate is the root, each
 * `[[package]]` it reaches is a component (workspace and path crates, which have no `source`, are
 * projects), and a dependency the manifest declares but the lock lacks is an unresolved edge.
 */
object CargoLockGraph {
    /** What the manifest asks for one dependency: its section kind ("dev", "build", or null) and version requirement. */
    data class Asked(val kind: String?, val versionReq: String?)

    private val tomlMapper = TomlMapper.builder().build()

    /**
     * Null when the lock is unreadable or holds no local package named [crateName]. [declared] is
     * keyed by package name (after any rename) and only shapes the root's edges.
     */
    fun resolve(lockText: String, crateName: String, declared: Map<String, Asked>): DependencyGraph? {
        val packages = runCatching { tomlMapper.readTree(lockText) }.getOrNull()
            ?.path("package")?.takeIf { it.isArray }?.toList() ?: return null
        val byName = packages.indices.groupBy { packages[it].path("name").asString() }
        val root = byName[crateName]?.firstOrNull { packages[it].path("source").isMissingNode } ?: return null
        // A lock entry "name", "name version" or "name version (source)" names one package; the
        // bare form is written only when one version of that name is locked.
        fun find(entry: String): Int? {
            val words = entry.split(' ')
            return byName[words[0]]?.firstOrNull { words.size == 1 || packages[it].path("version").asString() == words[1] }
        }

        // Component i is package order[i]; the root comes first and the rest in breadth-first order.
        val order = mutableListOf(root)
        val index = mutableMapOf(root to 0)
        val edges = mutableListOf<List<DependencyEdge>>()
        var next = 0
        while (next < order.size) {
            val from = next++
            edges.add(packages[order[from]].path("dependencies").mapNotNull { find(it.asString()) }.map { target ->
                val asked = if (from == 0) declared[packages[target].path("name").asString()] else null
                val to = index.getOrPut(target) { order += target; order.size - 1 }
                DependencyEdge(to = to, scope = asked?.kind, range = asked?.versionReq)
            })
        }
        val locked = packages[root].path("dependencies").values().map { it.asString().substringBefore(' ') }.toSet()
        val missing = declared.filterKeys { it !in locked }.map { (name, asked) ->
            DependencyEdge(
                to = null,
                unresolved = name,
                failure = "Not in Cargo.lock",
                scope = asked.kind,
                range = asked.versionReq,
            )
        }
        return DependencyGraph(order.mapIndexed { i, p ->
            val pkg = packages[p]
            DependencyComponent(
                name = pkg.path("name").asString(),
                kind = if (i == 0 || pkg.path("source").isMissingNode) "project" else "library",
                version = pkg.path("version").asString(),
                dependencies = edges[i] + if (i == 0) missing else emptyList(),
            )
        })
    }
}
