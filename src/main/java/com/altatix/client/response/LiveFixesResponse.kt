/*
 * Lists fixes with an optional message; the list defaults to empty.
 */
package com.altatix.client.response

data class LiveFixesResponse(
    val fixes: List<LiveFixResponse> = emptyList(),
    val message: String? = null,
)
