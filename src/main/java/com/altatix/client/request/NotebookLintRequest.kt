/*
 * Sends a file path and its text; both are required.
 */
package com.altatix.client.request

data class NotebookLintRequest(
    val file: String,
    val text: String,
)
