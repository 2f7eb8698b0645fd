/*
 * Gathers a project environment's checks, current choice, levels and variant options; only id is
 * required.
 */
package com.altatix.client.response

data class EnvironmentResponse(
    val id: String,
    val checks: List<EnvironmentCheckResponse> = emptyList(),
    val choice: EnvironmentChoiceResponse? = null,
    val levels: List<EnvironmentLevelResponse> = emptyList(),
    val variant: VariantResponse? = null,
)
