/*
 * A repository's dir and path, with its current revision when known.
 */
package com.altatix.client.response

data class StructureRepositoryResponse(
    val dir: String,
    val path: String,
    val currentRevision: String? = null,
)
