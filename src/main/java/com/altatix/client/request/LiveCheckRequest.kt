/*
 * Sends a file path, its current text and a Long revision number.
 */
package com.altatix.client.request

data class LiveCheckRequest(
    val file: String,
    val text: String,
    val revision: Long,
)
