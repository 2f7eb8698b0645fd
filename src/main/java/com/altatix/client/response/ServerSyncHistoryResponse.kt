/*
 * Lists past syncs for one project and language id.
 */
package com.altatix.client.response

data class ServerSyncHistoryResponse(
    val projectId: String,
    val languageId: String,
    val syncs: List<ServerSyncResponse> = emptyList(),
)
