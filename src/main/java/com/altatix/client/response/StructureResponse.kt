/*
 * Lists the projects and repositories under one root path.
 */
package com.altatix.client.response

data class StructureResponse(
    val root: String,
    val projects: List<StructureProjectResponse> = emptyList(),
    val repositories: List<StructureRepositoryResponse> = emptyList(),
)
