/*
 * Describes one diagnostic at a file position.
 */
package com.altatix.compiler.store

/**
 * Column, range end and code are optional.
 */
data class StoredProblem(
    val path: String,
    val line: Int,
    val column: Int? = null,
    val endLine: Int? = null,
    val endColumn: Int? = null,
    val severity: String,
    val message: String,
    val code: String? = null,
)
