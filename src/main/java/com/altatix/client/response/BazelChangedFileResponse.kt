package com.altatix.client.response

/** Built positionally (path, how, targets); `how` is source, package, everything or unlisted. */
data class BazelChangedFileResponse(
    val path: String,
    val how: String,
    val targets: List<String> = emptyList(),
)
