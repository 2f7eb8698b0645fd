package com.altatix.client.response

/** One chunk of a run's output; `stream` names the stream (e.g. "stdout", "stderr"). */
data class RunOutputEventResponse(
    val stream: String,
    val text: String,
)
