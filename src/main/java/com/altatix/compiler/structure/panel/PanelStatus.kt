/*
 * Holds the staleness flag plus an optional manager name and framework name.
 */
package com.altatix.compiler.structure.panel

data class PanelStatus(val stale: Boolean, val manager: String?, val framework: String? = null)
