/*
 * Holds a task's past runs and, when known, where the task is declared.
 */
package com.altatix.client.response

data class BuildTaskResponse(
    val runs: List<BuildTaskRunResponse> = emptyList(),
    val source: BuildTaskSourceResponse? = null,
)
