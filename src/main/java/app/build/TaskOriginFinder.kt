package app.build

import com.altatix.compiler.metrics.TaskOrigin
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleScript
import kotlin.text.Regex

/**
 * Works out the build file declaration that brings a Gradle task into the build: a task registered in
 * the script, a plugin applied there, a plugin that an applied convention plugin applies, or a plugin the
 * root script applies to every module or project.
 */
object TaskOriginFinder {
    /** Task names from the catalog's general set; a task in it is never credited to a single plugin. */
    private val taskNames: Set<String> =
        TaskCatalog.tasksFor(emptySet(), true, true).map { it.name }.toSet()

    // Plugin ids whose tasks are recognized by name pattern.
    private val kotlinPluginIds = setOf(
        "org.jetbrains.kotlin.jvm",
        "org.jetbrains.kotlin.android",
        "org.jetbrains.kotlin.multiplatform",
        "kotlin-dsl",
        "org.gradle.kotlin.kotlin-dsl",
    )
    private val javaPluginIds = setOf(
        "java",
        "java-library",
        "java-gradle-plugin",
        "groovy",
        "scala",
        "application",
        "org.jetbrains.kotlin.jvm",
        "org.springframework.boot",
        "io.ktor.plugin",
        "kotlin-dsl",
        "org.gradle.kotlin.kotlin-dsl",
    )

    /**
     * A pattern credits a plugin only when its id is in the set and the whole task name matches,
     * so compileTestKotlin matches for org.jetbrains.kotlin.jvm.
     */
    private val taskPatterns: List<Pair<Set<String>, Regex>> = listOf(
        // Kotlin plugins register compile*Kotlin* tasks; KSP and kapt register their own.
        kotlinPluginIds to Regex("compile\\w*Kotlin\\w*"),
        setOf("com.google.devtools.ksp") to Regex("ksp\\w*"),
        setOf("org.jetbrains.kotlin.kapt", "kotlin-kapt") to Regex("kapt\\w*"),
        // Java/JVM plugins contribute the classic jvm tasks.
        javaPluginIds to
            Regex("compile\\w*Java|process\\w*Resources|\\w*[cC]lasses|jar|test|javadoc"),
    )

    /**
     * Pattern checks run before the general-set exclusion, so a pattern match counts even for a
     * name in that set.
     */
    fun pluginProvidesTask(pluginId: String, taskName: String): Boolean {
        // Known pluginId/task-name patterns: declared short-circuit, no catalog probe needed.
        if (taskPatterns.any { (ids, regex) -> pluginId in ids && taskName.matches(regex) }) return true
        // A name from the general catalog set belongs to no single plugin.
        if (taskName in taskNames) return false
        // For any other name, asks the catalog for this plugin's tasks alone, without buildSrc.
        return TaskCatalog.tasksFor(setOf(pluginId), buildSetupAllowed = false, isKotlinDsl = false)
            .any { it.name == taskName }
    }

    /**
     * Search order is the script's own tasks, its plugins, the plugins of applied convention
     * plugins, then the parent's subprojects {} and allprojects {}. The first hit wins, and null
     * means none was found.
     */
    fun findTaskOrigin(
        taskName: String,
        script: GradleScript,
        parentScript: GradleScript?,
        aliases: Map<String, String>,
        scriptFor: (String) -> GradleScript?,
    ): TaskOrigin? {
        // An alias is looked up in aliases, and an unknown alias falls back to the id itself.
        fun resolve(plugin: GradlePlugin): String = if (plugin.alias) aliases[plugin.id] ?: plugin.id else plugin.id
        fun describe(plugin: GradlePlugin): String =
            if (plugin.alias) "libs.plugins.${plugin.id} (${resolve(plugin)})" else resolve(plugin)

        script.tasks.firstOrNull { it.name == taskName }?.let {
            return TaskOrigin(line = it.line, why = "$taskName is registered in this build file.")
        }
        // A script without a parent is the top script, so its own allprojects {} plugins count as
        // applied here.
        val plugins = script.plugins + if (parentScript == null) script.forAll else emptyList()
        plugins.firstOrNull { pluginProvidesTask(resolve(it), taskName) }?.let {
            return TaskOrigin(line = it.line, why = "The plugin ${describe(it)} applied here brings $taskName.")
        }
        // The task may be contributed a level up: an applied convention plugin's own plugins, or a
        // build-wide `subprojects {}` / `allprojects {}` block.
        for (plugin in plugins) {
            // The reported line is the convention plugin's line in this script, not a line inside
            // the convention script.
            scriptFor(resolve(plugin))?.plugins?.firstOrNull { pluginProvidesTask(resolve(it), taskName) }
                ?.let { return TaskOrigin(line = plugin.line, why = "${resolve(plugin)}, a convention plugin of buildSrc applied here, applies ${describe(it)}, which brings $taskName.") }
        }
        // subprojects {} is checked before allprojects {}, so a plugin listed in both is credited
        // to subprojects {}.
        if (parentScript != null) {
            parentScript.forSubprojects.firstOrNull { pluginProvidesTask(resolve(it), taskName) }?.let {
                return TaskOrigin(
                    line = it.line,
                    why = "The build's top script applies ${describe(it)} to every module (subprojects {}), which brings $taskName.",
                    top = true,
                )
            }
            parentScript.forAll.firstOrNull { pluginProvidesTask(resolve(it), taskName) }?.let {
                return TaskOrigin(
                    line = it.line,
                    why = "The build's top script applies ${describe(it)} to every project (allprojects {}), which brings $taskName.",
                    top = true,
                )
            }
        }
        return null
    }
}
