package com.altatix.compiler.metrics

/** Start and end of one build. */
data class BuildSpan(
    val startedAt: Long,
    val endedAt: Long,
)
