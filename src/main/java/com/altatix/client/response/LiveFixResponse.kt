/*
 * One offered fix: id and title, with an optional kind, preferred flag and command.
 */
package com.altatix.client.response

data class LiveFixResponse(
    val id: String,
    val title: String,
    val kind: String? = null,
    val isPreferred: Boolean = false,
    val command: String? = null,
)
