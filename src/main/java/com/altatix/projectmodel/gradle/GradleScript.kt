package com.altatix.projectmodel.gradle

/**
 * What a Gradle build script declares: the plugins it applies itself ([plugins]), those it applies
 * through `subprojects {}` and `allprojects {}`, and the tasks it registers.
 */
data class GradleScript(
    val plugins: List<GradlePlugin> = emptyList(),
    val forSubprojects: List<GradlePlugin> = emptyList(),
    val forAll: List<GradlePlugin> = emptyList(),
    val tasks: List<Task> = emptyList(),
) {
    /** A task the script registers, at its 1-based [line]. */
    data class Task(val name: String, val group: String?, val description: String?, val line: Int)

    /** Whether the script applies a plugin that makes a runnable application; [aliases] maps catalog plugin aliases to ids. */
    fun runs(aliases: Map<String, String>): Boolean =
        plugins.any { (if (it.alias) aliases[it.id] ?: it.id else it.id) in APPLICATION_PLUGINS }

    companion object {
        private val APPLICATION_PLUGINS = setOf(
            "application", "org.springframework.boot", "io.ktor.plugin", "io.micronaut.application",
            "com.android.application", "org.jetbrains.compose",
        )
    }
}
