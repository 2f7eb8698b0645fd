/*
 * Replaces the span from line and column to endLine and endColumn with content.
 */
package com.altatix.client.response

data class NotebookEditResponse(
    val line: Int,
    val column: Int,
    val endLine: Int,
    val endColumn: Int,
    val content: String,
)
