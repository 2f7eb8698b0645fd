/*
 * Returns the resulting text, the steps with their status, and a required source.
 */
package com.altatix.client.response

data class SaveActionsResponse(
    val text: String,
    val steps: List<SaveActionStep> = emptyList(),
    val source: String,
)
