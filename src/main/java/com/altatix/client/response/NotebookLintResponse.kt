package com.altatix.client.response

/** `outcome` is "linted" when Ruff ran; anything else comes with a [message] and no findings. */
data class NotebookLintResponse(
    val outcome: String,
    val findings: List<NotebookFindingResponse> = emptyList(),
    val tool: String? = null,
    val message: String? = null,
)
