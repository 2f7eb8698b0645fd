/*
 * Holds a build's status, timing, command, problems and hashes as one immutable value.
 */
package com.altatix.compiler.store

/**
 * Defaults describe an unbuilt record: nulls, empty collections, revision zero.
 */
data class BuildRecord(
    val state: String = "not_built",
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val runId: String? = null,
    val command: List<String> = emptyList(),
    val error: String? = null,
    val hint: String? = null,
    val problems: List<StoredProblem> = emptyList(),
    val hashes: Map<String, String> = emptyMap(),
    val revision: Long = 0,
)
