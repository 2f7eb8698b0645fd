/*
 * Builds the build-panel sections for a Swift package by scanning `Package.swift` line by line
 * with regular expressions instead of evaluating it. `buildNodes` reads the manifest text and
 * makes three fixed `swift` tasks. It adds one node per target declaration and one package node
 * per `.package(...)` line, then hands those dependencies and the `Package.resolved` text to
 * `SwiftPackageResolver`. Last comes a runners section limited to configurations whose arguments
 * start with `swift`.
 */
package com.altatix.compiler.structure.panel

import app.build.ProjectFiles
import app.build.RunConfigHelper
import app.build.SwiftPackageResolver
import app.build.SyncBuilder
import com.altatix.client.response.BuildPanelNodeResponse
import com.altatix.client.response.RunConfigurationResponse

/**
 * Build panel sections of a Swift package (`Package.swift`): the `swift` tasks, the targets it
 * declares, its package dependencies (pinned versions from `Package.resolved`) and the runners.
 */
class SwiftPackagePanelReader : SyncBuilder {
    override val kinds: Set<String> = setOf("swift")

    override fun getManifestFiles(project: PanelProject, files: ProjectFiles): List<String> =
        listOf(project.manifest, ProjectFiles.join(project.dir, "Package.resolved"))

    override fun buildNodes(project: PanelProject, files: ProjectFiles, responses: List<RunConfigurationResponse>): List<BuildPanelNodeResponse> {
        // A missing manifest reads as empty text, so no targets or dependencies are found but the
        // three tasks are still produced.
        val text = files.readText(project.manifest).orEmpty()
        // The configuration name is the project name plus the label, cut to 120 characters, and
        // the command is `swift` followed by the given arguments, e.g. `run("Resolve packages",
        // "package", "resolve")` gives `swift package resolve`.
        fun run(label: String, vararg args: String) =
            RunConfigHelper.createRunConfiguration("${project.name}: $label".take(120), project.dir, listOf("swift") + args, "swift")
        val tasks = listOf(
            BuildPanelNodeResponse("swift:build", "Build", "task", "swift build", run("Build", "build")),
            BuildPanelNodeResponse("swift:test", "Test", "task", "swift test", run("Test", "test")),
            BuildPanelNodeResponse("swift:resolve", "Resolve packages", "task", "swift package resolve", run("Resolve packages", "package", "resolve")),
        )
        val lines = text.lines()
        val targets = lines.flatMapIndexed { i, line ->
            TARGET.findAll(line).map { m ->
                val (kind, name) = m.destructured
                val test = kind == "testTarget"
                // Kinds missing from `KIND_LABELS`, such as `macro` or `plugin`, are described by
                // their raw kind name.
                BuildPanelNodeResponse(
                    id = "swift:target:$name", name = name, kind = "target",
                    description = KIND_LABELS[kind] ?: kind,
                    runConfiguration = if (test) run("Test $name", "test", "--filter", name) else run("Build $name", "build", "--target", name),
                    file = project.manifest, line = i + 1,
                    actions = if (kind == "executableTarget") mapOf("run" to run("Run $name", "run", name)) else emptyMap(),
                )
            }.toList()
        }
        // `find` takes at most one dependency per line, whichever of `url:`, `path:` or `id:`
        // comes first after the optional `name:` argument.
        val declared = lines.mapNotNull { line ->
            PACKAGE.find(line)?.let { m ->
                val (key, value) = m.destructured
                val name = value.trimEnd('/').substringAfterLast('/').removeSuffix(".git")
                // Local path dependencies get a `local:` id prefix and the `Local` status; url and
                // id dependencies are keyed by the derived name and marked `Unresolved`.
                if (key == "path") SwiftPackageResolver.createPackageNode("local:$value", name, "Local", project.manifest, value, null)
                else SwiftPackageResolver.createPackageNode(name, name, "Unresolved", project.manifest, value, null)
            }
        }
        val resolved = ProjectFiles.join(project.dir, "Package.resolved")
        // Any section helper that returns null is dropped instead of leaving a gap in the panel.
        return listOfNotNull(
            RunConfigHelper.createSection("tasks", "Tasks", tasks),
            RunConfigHelper.createSection("targets", "Targets", targets),
            SwiftPackageResolver.buildPackageDependencies(declared, resolved, files.readText(resolved)),
            RunConfigHelper.createRunnersSection(project.dir, responses) { it.firstOrNull() == "swift" },
        )
    }

    private companion object {
        /**
         * Group 1 is the target kind and group 2 its quoted name.
         */
        val TARGET = Regex("""\.(executableTarget|target|testTarget|macro|plugin|systemLibrary|binaryTarget)\s*\(\s*name:\s*"([^"]+)"""")
        val PACKAGE = Regex("""\.package\s*\((?:\s*name:\s*"[^"]*"\s*,)?\s*(url|path|id):\s*"([^"]+)"""")
        val KIND_LABELS = mapOf(
            "executableTarget" to "executable", "target" to "library", "testTarget" to "tests",
            "systemLibrary" to "system library", "binaryTarget" to "binary",
        )
    }
}
