/*
 * A fix's message and edits, and whether it is marked safe, false by default.
 */
package com.altatix.client.response

data class NotebookFixResponse(
    val message: String,
    val safe: Boolean = false,
    val edits: List<NotebookEditResponse> = emptyList(),
)
