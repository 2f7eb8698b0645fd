package com.altatix.client.response

/** `status` is none, checking, unavailable, ... */
data class LiveCheckResponse(
    val status: String,
    val language: String? = null,
    val message: String? = null,
    val workingOn: String? = null,
    val installActionAvailable: Boolean = false,
)
