package com.altatix.client.response

/** `state` is working, ready, starting, unavailable, installing, held or stopped. */
data class StructureServerResponse(
    val languageId: String,
    val state: String,
    val detail: String? = null,
    val problem: String? = null,
    val retryable: Boolean = false,
    val memoryMb: Long? = null,
    val syncMillis: Long? = null,
)
