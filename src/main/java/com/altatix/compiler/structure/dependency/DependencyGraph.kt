package com.altatix.compiler.structure.dependency

/**
 * A dependency graph, as a list of components.
 */
data class DependencyGraph(
    val components: List<DependencyComponent>,
) {
    companion object {
        /**
         * Zero, an Int like the target in DependencyEdge.to.
         */
        const val ROOT = 0
    }
}
