/*
 * Pairs a project and key with a run definition; the runner is optional.
 */
package com.altatix.client.request

data class EnvironmentRunRequest(
    val project: EnvironmentProjectRequest,
    val key: String,
    val definition: RunConfigurationRequest,
    val runner: String? = null,
)
