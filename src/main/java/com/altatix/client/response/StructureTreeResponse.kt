/*
 * Pairs a project id and a sync id with that project's panel rows.
 */
package com.altatix.client.response

data class StructureTreeResponse(
    val projectId: String,
    val syncId: String,
    val tree: List<BuildPanelNodeResponse> = emptyList(),
)
