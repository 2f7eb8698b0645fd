package com.altatix.client.response

/** Where a build task is declared: [file] and a why-text, optionally a line and a snippet of lines
 *  [startLine]..[endLine]. Built positionally with 2 and with 6 arguments. */
data class BuildTaskSourceResponse(
    val file: String,
    val why: String,
    val line: Int? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val snippet: String? = null,
)
