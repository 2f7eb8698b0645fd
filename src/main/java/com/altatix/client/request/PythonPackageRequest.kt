package com.altatix.client.request

/** `action` is "add", "upgrade" or "remove". */
data class PythonPackageRequest(
    val project: EnvironmentProjectRequest,
    val name: String,
    val version: String? = null,
    val action: String,
    val atLeast: Boolean = false,
    val group: String? = null,
)
