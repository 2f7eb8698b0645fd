/*
 * Holds edits, file paths and an optional RunResponse, each empty or null by default.
 */
package com.altatix.client.response

data class LiveFixedResponse(
    val edits: List<LiveEditResponse> = emptyList(),
    val files: List<String> = emptyList(),
    val fix: RunResponse? = null,
)
