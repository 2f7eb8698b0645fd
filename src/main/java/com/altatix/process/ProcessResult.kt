package com.altatix.process

/**
 * A finished run: its exit code, what it wrote to stdout and stderr, and how many bytes of them
 * were [dropped] past the kept length (0 when nothing was cut).
 */
data class ProcessResult(
    val exitCode: Int,
    val output: String,
    val errors: String,
    val dropped: Long = 0,
) {
    val ok: Boolean get() = exitCode == 0
}
