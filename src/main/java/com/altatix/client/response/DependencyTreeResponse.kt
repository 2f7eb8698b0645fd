/*
 * Holds a project's dependency tree for a key as panel rows, and optionally as rendered text.
 */
package com.altatix.client.response

data class DependencyTreeResponse(
    val projectId: String,
    val key: String,
    val tree: List<BuildPanelNodeResponse> = emptyList(),
    val rendered: String? = null,                      // the graph as text
)
