/*
 * Identifies a project by id, kind, folder and manifest; every field is required.
 */
package com.altatix.client.request

data class EnvironmentProjectRequest(
    val id: String,
    val kind: String,
    val dir: String,
    val manifest: String,
)
