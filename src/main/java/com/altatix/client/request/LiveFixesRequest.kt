/*
 * Sends a file's text and revision with the range from line and character to endLine and
 * endCharacter.
 */
package com.altatix.client.request

data class LiveFixesRequest(
    val file: String,
    val line: Int,
    val character: Int,
    val endLine: Int,
    val endCharacter: Int,
    val text: String,
    val revision: Long,
)
