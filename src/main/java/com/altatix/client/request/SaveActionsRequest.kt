/*
 * Sends a file path, its text, and a list of action names that is empty by default.
 */
package com.altatix.client.request

data class SaveActionsRequest(
    val file: String,
    val text: String,
    val actions: List<String> = emptyList(),
)
