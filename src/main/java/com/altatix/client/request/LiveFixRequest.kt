/*
 * Carries a single required id string and nothing else.
 */
package com.altatix.client.request

data class LiveFixRequest(
    val id: String,
)
