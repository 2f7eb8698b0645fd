/*
 * Replaces the text from line and character to endLine and endCharacter with newText.
 */
package com.altatix.client.response

data class LiveEditResponse(
    val line: Int,
    val character: Int,
    val endLine: Int,
    val endCharacter: Int,
    val newText: String,
)
