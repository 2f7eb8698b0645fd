/*
 * Finds Bazel workspaces by their marker files and builds all of their packages. A folder becomes
 * a unit only through the marker that pickMarkerPerDir selects. Output goes through several
 * combined diagnostic readers. The progress meter is left out for workspaces that pin an old Bazel
 * major version.
 */
package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.metrics.BazelMeter
import com.altatix.diagnostic.reader.JavacReader

/** Builds every package in the workspace with `bazel build --keep_going //...`. */
class BazelBuildSystem : Tool {
    override val id = "bazel"
    override val label = "Bazel"
    override val icon = id
    override val extensions = BazelBuildFiles.workspaceMarkers.toSet()

    override val installHint =
        "Install Bazelisk (Settings › Languages), which runs the Bazel version .bazelversion pins"

    override fun discoverUnits(manifestPath: String, files: ProjectFiles): List<BuildUnit> {
        // pickMarkerPerDir runs over the whole file list, and a manifest that is not among its
        // picks yields no unit.
        if (manifestPath !in BazelBuildFiles.pickMarkerPerDir(files.listFiles())) return emptyList()

        val relativeDir = ProjectFiles.parentDir(manifestPath)
        val name = relativeDir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, relativeDir, manifestPath, name))
    }

    override fun createLaunch(
        unit: BuildUnit,
        files: ProjectFiles,
        finder: PathFinder,
    ): LaunchConfig {
        // Looks for "bazel" first and then "bazelisk"; if neither is found, the plain name "bazel"
        // is used.
        val bazel = finder.find(listOf("bazel", "bazelisk"), emptyList())?.toString() ?: "bazel"

        return LaunchConfig(
            launch = RunLaunch(
                executable = bazel,
                args = listOf("build", "--keep_going", "//..."),
            ),
            provider = ::createParsers,
        )
    }

    /** No progress meter when `.bazelversion` pins a major version below 4. */
    override fun createMetricsHook(unit: BuildUnit, files: ProjectFiles): MetricsHook? {
        // Worked example: "5.3.0" becomes "5", then 5, and the meter is kept; "3.7" gives 3, so no
        // meter; a missing file or a value like "latest" leaves pinned null, and the meter is
        // kept.
        val pinned = files.readText(
            ProjectFiles.join(unit.dir, ".bazelversion"),
        )?.trim()?.substringBefore('.')?.toIntOrNull()
        return if (pinned != null && pinned < 4) null else BazelMeter()
    }

    private companion object
}

/**
 * Each call builds a new set of readers, so one build's parsing state never carries into the next.
 */
private fun createParsers(): OutputParser =
    DiagnosticReaders.combine(
        JavacReader(),
        GccDiagnosticParser(),
        CMakeOutputParser(),
        LinkerDiagnosticParser(),
        CargoShortParser(),
    )
