/*
 * Holds a required label and a tool name that may be null.
 */
package com.altatix.compiler.metrics.run

data class RunCommand(
    val tool: String?,
    val label: String,
)
