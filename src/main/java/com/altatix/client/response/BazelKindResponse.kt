/*
 * Pairs a kind name with its count; BazelSummaryResponse.kinds holds a list of these.
 */
package com.altatix.client.response

data class BazelKindResponse(
    val kind: String,
    val count: Int,
)
