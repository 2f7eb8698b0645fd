/*
 * Pairs a project with a level key and an optional value, null by default.
 */
package com.altatix.client.request

data class EnvironmentLevelRequest(
    val project: EnvironmentProjectRequest,
    val key: String,
    val value: String? = null,
)
