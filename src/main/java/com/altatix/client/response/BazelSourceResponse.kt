/*
 * Pairs a source path with an attribute name; exists defaults to false.
 */
package com.altatix.client.response

data class BazelSourceResponse(
    val path: String,
    val attribute: String,
    val exists: Boolean = false,
)
