/*
 * One version string, an optional released string, and a prerelease flag.
 */
package com.altatix.client.response

data class PypiVersionResponse(
    val version: String,
    val released: String? = null,
    val prerelease: Boolean = false,
)
