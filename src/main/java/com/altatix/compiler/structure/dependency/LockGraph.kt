package com.altatix.compiler.structure.dependency

/**
 * Build a [DependencyGraph] from already-resolved dependency data: a root
 * project node, one node per locked component reachable from it, and
 * not-declared edges for direct dependencies missing from the lock data.
 */
object LockGraph {
    data class Direct(
        val name: String,
        val range: String?,
        val scope: String?,
    )

    data class Locked(
        val version: String?,
        val needs: List<String>,
    )

    /**
     * @param projectName the root node's name.
     * @param directs dependencies the project declares directly.
     * @param locked resolved components keyed by their full name.
     * @param notInLabel suffix for the "Not in ..." reason of edges whose
     *   target is not in [locked].
     * @param excluded direct names to drop entirely from the root's
     *   neighbours.
     */
    fun buildGraph(
        projectName: String,
        directs: List<Direct>,
        locked: Map<String, Locked>,
        notInLabel: String,
        excluded: Set<String> = emptySet(),
    ): DependencyGraph {
        val idxOf = LinkedHashMap<String, Int>()
        /**
         * Index 0 is the root project node, marked by null. It is queued first, so its edges come
         * first.
         */
        val nodes = arrayListOf<String?>(null)
        val queue = ArrayDeque(listOf(0))
        val edges = arrayListOf<List<DependencyEdge>>()

        // Returns the node index for s, adding it and queueing it on first sight.
        fun internNode(s: String): Int =
            idxOf.getOrPut(s) { nodes.add(s); queue.addLast(nodes.size - 1); nodes.size - 1 }

        /**
         * This is a breadth-first walk. Indices are queued in increasing order, so pass i appends
         * edges[i] for nodes[i].
         */
        while (queue.isNotEmpty()) {
            val s = nodes[queue.removeFirst()]
            edges.add(if (s == null) {
                directs.filter { it.name !in excluded }.map { d ->
                    if (d.name in locked) {
                        DependencyEdge(to = internNode(d.name), scope = d.scope, range = d.range)
                    } else {
                        // A direct dependency missing from locked gets no target node. Its label
                        // looks like "foo ^1.2", or just "foo" when range is null.
                        DependencyEdge(
                            to = null,
                            unresolved = listOfNotNull(d.name, d.range).joinToString(" "),
                            failure = "Not in $notInLabel",
                            scope = d.scope,
                        )
                    }
                }
            } else {
                // Needs outside locked are dropped, so getValue never fails here. A name seen
                // again reuses its node, so cycles end.
                locked.getValue(s).needs.filter { it in locked }.map { r ->
                    DependencyEdge(to = internNode(r))
                }
            })
        }

        return DependencyGraph(nodes.mapIndexed { i, s ->
            if (s == null) DependencyComponent(projectName, "project", dependencies = edges[i])
            else DependencyComponent(s, "library", locked.getValue(s).version, edges[i])
        })
    }
}
