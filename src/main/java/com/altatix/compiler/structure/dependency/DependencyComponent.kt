package com.altatix.compiler.structure.dependency

/**
 * One node in the component graph.
 *
 * @property name           the component's name.
 * @property kind           the component's kind.
 * @property version        the component's version, or null.
 * @property dependencies   outgoing edges.
 */
data class DependencyComponent(
    val name: String,
    val kind: String,
    val version: String? = null,
    val dependencies: List<DependencyEdge> = emptyList(),
)
