package com.altatix.compiler.structure.dependency

/**
 * An outgoing dependency edge.
 *
 * [to] is the target component, or null when the edge has none.
 */
data class DependencyEdge(
    val to: Int?,
    val requested: String? = null,
    val unresolved: String? = null,
    val failure: String? = null,
    val scope: String? = null,
    val optional: Boolean = false,
    val range: String? = null,
)
