/*
 * Lists target refs of a workspace with a required count beside them.
 */
package com.altatix.client.response

data class BazelTargetsResponse(
    val workspace: String,
    val targets: List<BazelTargetRefResponse> = emptyList(),
    val count: Int,
)
