/*
 * Lists paths from one label to another, each an ordered list of target refs, with a Long total.
 */
package com.altatix.client.response

data class BazelPathsResponse(
    val from: String,
    val to: String,
    val paths: List<List<BazelTargetRefResponse>> = emptyList(),
    val total: Long = 0,
    val atLeast: Boolean = false,                      // total is a lower bound
    val source: String,
    val partial: Boolean = false,
)
