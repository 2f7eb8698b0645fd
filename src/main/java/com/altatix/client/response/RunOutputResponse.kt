/*
 * Holds a run's output as a list of chunks, each tagged with its stream.
 */
package com.altatix.client.response

data class RunOutputResponse(
    val events: List<RunOutputEventResponse> = emptyList(),
)
