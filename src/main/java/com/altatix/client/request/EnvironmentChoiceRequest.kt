/*
 * Names a project, a choice kind, and an optional value that defaults to null.
 */
package com.altatix.client.request

data class EnvironmentChoiceRequest(
    val project: EnvironmentProjectRequest,
    val kind: String,
    val value: String? = null,
)
