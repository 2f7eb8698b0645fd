package com.altatix.projectmodel

import app.build.ToolRegistry

/** The files that mark a project: every registered build tool's manifest names and `*.ext` patterns. */
object ProjectMarkers {
    private val patterns: Set<String> by lazy { ToolRegistry.createDefaults().getTools().flatMapTo(linkedSetOf()) { it.extensions } }

    fun markerPatterns(): Collection<String> = patterns
}
