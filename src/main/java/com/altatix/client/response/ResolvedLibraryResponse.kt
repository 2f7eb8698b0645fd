/*
 * Names a library resolved by a tool, with its version; all are required.
 */
package com.altatix.client.response

data class ResolvedLibraryResponse(
    val tool: String,
    val name: String,
    val version: String,
)
