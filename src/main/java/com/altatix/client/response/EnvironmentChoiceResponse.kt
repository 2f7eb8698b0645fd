package com.altatix.client.response

/** [EnvironmentResponse.choice]: what kind of value is chosen and the value in use. */
data class EnvironmentChoiceResponse(
    val kind: String,
    val used: String? = null,
)
