package com.altatix.client.response

/** An element of [EnvironmentResponse.checks]. */
data class EnvironmentCheckResponse(
    val key: String,
    val fix: FixResponse? = null,
)
