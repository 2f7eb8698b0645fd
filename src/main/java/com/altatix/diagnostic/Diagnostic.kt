package com.altatix.diagnostic

/** One problem read from a tool's output: where it is (1-based line and column), how bad, and what. */
data class Diagnostic(
    val path: String?,
    val line: Int,
    val column: Int? = null,
    val endLine: Int? = null,
    val endColumn: Int? = null,
    val severity: Severity = Severity.ERROR,
    val message: String,
    val code: String? = null,
) {
    enum class Severity { ERROR, WARNING, INFO }
}
