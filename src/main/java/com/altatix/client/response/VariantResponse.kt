/*
 * A plain holder for a list of option strings, empty by default.
 */
package com.altatix.client.response

data class VariantResponse(
    val options: List<String> = emptyList(),
)
