/*
 * Pairs a project with a key; neither field has a default.
 */
package com.altatix.client.request

data class EnvironmentFixRequest(
    val project: EnvironmentProjectRequest,
    val key: String,
)
