/*
 * One save-action step: id, title, status and time in ms, with an optional reason and by.
 */
package com.altatix.client.response

data class SaveActionStep(
    val id: String,
    val title: String,
    val status: String,
    val millis: Long,
    val reason: String? = null,
    val by: String? = null,
)
