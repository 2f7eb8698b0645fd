/*
 * Reads a Tuist manifest's text and turns each declared target into a run suggestion whose build
 * action calls `tuist build <target>`. Text without a `Project(` call gives no suggestions.
 */
package com.altatix.runner.toolchain

import app.build.ProjectFiles
import app.build.Toolchain
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch

/** Runs of a Tuist `Project.swift`: one per target it declares, built with `tuist build`. */
class TuistToolchain : Toolchain {
    override val id = "tuist"

    override fun suggest(manifest: String, files: ProjectFiles): List<RunSuggestion> {
        val text = files.readText(manifest) ?: return emptyList()
        if (!PROJECT.containsMatchIn(text)) return emptyList()
        val cwd = ProjectFiles.workingDir(ProjectFiles.parentDir(manifest))
        // A target name declared more than once gives one suggestion.
        return TARGET.findAll(text).map { it.groupValues[1] }.distinct().map { target ->
            val build = RunConfigurationRequest("Build $target", RunLaunch(executable = "tuist", args = listOf("build", target)), cwd, kind = id)
            // The suggestion is the build request renamed to the target, with no setup run.
            RunSuggestion(build.copy(name = target), null, mapOf("build" to build))
        }.toList()
    }

    private companion object {
        val PROJECT = Regex("""\bProject\s*\(""")
        val TARGET = Regex("""(?:\.target|\bTarget)\s*\(\s*name:\s*"([^"]+)"""")
    }
}
