/*
 * Pairs a sync time and hash with its build panel sections.
 */
package com.altatix.compiler.store

import com.altatix.client.response.BuildPanelNodeResponse

data class SyncRecord(
    val syncedAt: Long,
    val hash: String,
    val sections: List<BuildPanelNodeResponse>,
)
