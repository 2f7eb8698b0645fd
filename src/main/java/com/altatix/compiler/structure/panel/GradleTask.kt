/*
 * Holds a Gradle task's name and group, with an optional description and source file and line.
 */
package com.altatix.compiler.structure.panel

data class GradleTask(
    val name: String,
    val group: String,
    val description: String? = null,
    val file: String? = null,
    val line: Int? = null,
)
