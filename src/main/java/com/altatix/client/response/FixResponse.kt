/*
 * A labelled fix with an optional command string and run configuration.
 */
package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

data class FixResponse(
    val label: String,
    val command: String? = null,
    val run: RunConfigurationRequest? = null,
)
