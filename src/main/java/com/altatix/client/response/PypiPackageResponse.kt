/*
 * A package's name, latest version, page and known versions, with an optional summary.
 */
package com.altatix.client.response

data class PypiPackageResponse(
    val name: String,
    val latest: String,
    val summary: String? = null,
    val page: String,
    val versions: List<PypiVersionResponse> = emptyList(),
)
