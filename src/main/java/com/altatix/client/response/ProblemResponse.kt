/*
 * One reported problem: kind, file path and line, with optional column and end position, then
 * severity, message, and an optional code, source and tags.
 */
package com.altatix.client.response

data class ProblemResponse(
    val kind: String,
    val path: String,
    val line: Int,
    val column: Int? = null,
    val endLine: Int? = null,
    val endColumn: Int? = null,
    val severity: String,
    val message: String,
    val code: String? = null,
    val source: String? = null,
    val tags: List<String> = emptyList(),
)
