/*
 * Lists the build units for a root path; the list defaults to empty.
 */
package com.altatix.client.response

data class CompilerStatusResponse(
    val root: String,
    val units: List<BuildUnitResponse> = emptyList(),
)
