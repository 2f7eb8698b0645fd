/*
 * Wraps a run definition with its id and root; updatedAt defaults to 0.
 */
package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

data class RunConfigurationResponse(
    val id: String,
    val root: String,
    val definition: RunConfigurationRequest,
    val updatedAt: Long = 0,
)
