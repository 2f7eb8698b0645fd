/*
 * Summarises a workspace by count, testCount and packageCount, with per-kind counts in kinds.
 */
package com.altatix.client.response

data class BazelSummaryResponse(
    val workspace: String,
    val source: String,
    val partial: Boolean = false,
    val count: Int,
    val testCount: Int,
    val packageCount: Int,
    val kinds: List<BazelKindResponse> = emptyList(),
)
