package com.altatix.projectmodel.nativebuild

/** A dependency a native manifest declares: [detail] holds its version or features, [line] is 1-based. */
data class NativeDependency(
    val name: String,
    val detail: String?,
    val file: String?,
    val line: Int?,
)
