package com.altatix.compiler.structure.panel

import com.altatix.client.response.BuildPanelNodeResponse

/** The panel tree: its nodes, when it was synced, and whether it is stale. */
data class PanelTree(val nodes: List<BuildPanelNodeResponse>, val syncedAt: Long? = null, val stale: Boolean = false)
