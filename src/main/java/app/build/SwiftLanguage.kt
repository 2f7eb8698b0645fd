/*
 * Turns each Package.swift into one Swift build unit named after its directory, unless it sits in
 * a Tuist folder beside a Tuist manifest, and builds it with `swift build`, reading the output
 * with CMakeOutputParser.
 */
package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit

class SwiftLanguage : Tool {
    override val id = "swift"
    override val label = "Swift"
    override val icon = "swift"
    override val extensions = setOf("Package.swift")
    override val installHint = "Install Xcode, or a Swift toolchain from swift.org"

    // Skip a Package.swift in a Tuist/ directory whose parent holds a Tuist manifest.
    override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parentDir(path)
        val parent = ProjectFiles.parentDir(dir)
        // For example, with path "app/Tuist/Package.swift", dir is "app/Tuist" and parent is
        // "app", so an existing "app/Project.swift" yields no unit.
        if (dir.substringAfterLast('/') == "Tuist") {
            for (name in tuistMarkerFiles) {
                if (files.exists(ProjectFiles.join(parent, name))) return emptyList()
            }
        }
        // A Package.swift at the root has an empty dir, so the project's root name is used.
        val fallback = dir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, dir, path, fallback))
    }

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig {
        val swift = finder.find("swift")?.toString() ?: "swift"
        return LaunchConfig(
            launch = RunLaunch(executable = swift, args = listOf("build")),
            provider = ::CMakeOutputParser,
        )
    }

    override fun createMetricsHook(unit: BuildUnit, files: ProjectFiles): MetricsHook =
        BuildTargetAdapter()

    private companion object {
        val tuistMarkerFiles = listOf("Project.swift", "Workspace.swift", "Tuist.swift")
    }
}
