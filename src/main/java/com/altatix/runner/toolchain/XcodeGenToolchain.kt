/*
 * Turns an XcodeGen spec into one xcodebuild suggestion per top-level target. Each one runs
 * `xcodegen generate` in the spec's folder as its setup, so the project exists before it is built.
 */
package com.altatix.runner.toolchain

import app.build.ProjectFiles
import app.build.Toolchain
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch

/** Runs of an XcodeGen `project.yml`: one per target, built after `xcodegen generate`. */
class XcodeGenToolchain : Toolchain {
    override val id = "xcodegen"

    override fun suggest(manifest: String, files: ProjectFiles): List<RunSuggestion> {
        val spec = files.readText(manifest) ?: return emptyList()
        // A spec with `name: App` builds `App.xcodeproj`; a spec without a top-level name gives no
        // suggestions.
        val project = xcodeProject(spec)?.let { "$it.xcodeproj" } ?: return emptyList()
        val dir = ProjectFiles.parentDir(manifest)
        val generate = RunConfigurationRequest("Generate $project", RunLaunch(executable = "xcodegen", args = listOf("generate")), ProjectFiles.workingDir(dir), kind = id)
        // Each target is passed as the scheme name, so this relies on the generated project having
        // a scheme named after the target.
        return targets(spec).map { XcodeToolchain.xcodebuild(it, dir, listOf("-project", project, "-scheme", it), generate) }
    }

    companion object {
        private val NAME = Regex("""(?m)^name:\s*["']?([^"'\s#]+)""")

        /** The top-level `name:` of a spec. */
        fun parseName(text: String): String? = NAME.find(text)?.groupValues?.get(1)

        /** The name of the `.xcodeproj` the spec generates, without its extension. */
        fun xcodeProject(spec: String): String? = parseName(spec)

        /** The keys of the top-level `targets:` map. */
        private fun targets(spec: String): List<String> {
            val lines = spec.lines()
            val start = lines.indexOfFirst { it.trimEnd() == "targets:" }.takeIf { it >= 0 } ?: return emptyList()
            // The map runs until the first non-blank line that starts at column zero.
            val body = lines.drop(start + 1).takeWhile { it.isBlank() || it.first().isWhitespace() }
            // The indent of the first non-blank line sets the key level; deeper lines are target
            // settings.
            val indent = body.firstOrNull { it.isNotBlank() }?.let { it.length - it.trimStart().length } ?: return emptyList()
            // `  App:` at indent 2 gives `App`, while `    type: application` at indent 4 is
            // skipped.
            return body.filter { it.isNotBlank() && it.length - it.trimStart().length == indent && it.trim().endsWith(":") }
                .map { it.trim().removeSuffix(":").trim('"', '\'') }
        }
    }
}
