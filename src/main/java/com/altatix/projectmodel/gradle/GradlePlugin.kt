package com.altatix.projectmodel.gradle

/**
 * A plugin applied by a Gradle script. With [alias] true, [id] is the version-catalog accessor after
 * `libs.plugins.` (e.g. `kotlin.jvm`), looked up in the catalog's plugin aliases.
 */
data class GradlePlugin(val id: String, val alias: Boolean = false, val line: Int = 0)
