package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.metrics.GradleMeter
import com.altatix.diagnostic.reader.JavacReader
import com.altatix.projectmodel.gradle.GradleSettings

// Gradle projects run `classes testClasses`, so both the main and the test sources
// are compiled, without the daemon and with plain console output.
internal class GradleSystem : Tool {
    override val id = "gradle"
    override val label = "Gradle"
    override val icon = "gradle"
    override val extensions = setOf("build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts")
    override val installHint = "brew install gradle, or add the Gradle wrapper (gradle wrapper)"

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, av: PathFinder): LaunchConfig =
        compileLaunch(unit, files, av, emptyList())

    // `--rerun-tasks` forces every task to run, bypassing the up-to-date check.
    override fun buildLaunch(unit: BuildUnit, files: ProjectFiles, av: PathFinder): LaunchConfig =
        compileLaunch(unit, files, av, listOf("--rerun-tasks"))

    // The wrapper is preferred, then a `gradle` on the path, then the bare name.
    private fun compileLaunch(
        unit: BuildUnit, files: ProjectFiles, av: PathFinder, extra: List<String>,
    ): LaunchConfig {
        // The wrapper is looked up in the unit's own directory. When neither a wrapper nor a
        // `gradle` on the path is found, the bare name is left for the launcher to resolve when it
        // runs.
        val executable = GradleWrapperLocator.locate(unit.dir, files)
            ?: (av.find("gradle")?.toString() ?: "gradle")
        // `--continue` keeps Gradle going after a failed task, so errors from both main and test
        // sources are reported in one run.
        val launch = RunLaunch(
            executable = executable,
            args = listOf("classes", "testClasses", "--continue", "--console=plain", "--no-daemon") + extra,
        )
        return LaunchConfig(launch, ::createParser)
    }

    override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
        val manifestDir = ProjectFiles.parentDir(path)

        // The build root is the first of the directories listed for the manifest's
        // directory that holds a settings file, else the manifest's own directory.
        val root = files.ancestors(manifestDir)
            .firstOrNull {
                // Either settings file name marks a build root.
                settingsFiles.any { sf -> files.exists(ProjectFiles.join(it, sf)) }
            } ?: manifestDir
        // Settings names come first, so a root holding both a settings and a build file records
        // the settings file. With neither at the root, the discovered path itself is the manifest.
        val manifest = (settingsFiles + buildFiles)
            .map { ProjectFiles.join(root, it) }
            .firstOrNull(files::exists) ?: path

        // `rootProject.name` from the manifest, else the root directory's name.
        val name = rootProjectName(manifest, files.readText(manifest))
            ?: root.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, root, manifest, name))
    }

    override fun createMetricsHook(unit: BuildUnit, files: ProjectFiles): MetricsHook? {
        // Only a wrapper on Gradle 7 or later gets a meter.
        val wrapper = files.readText(
            ProjectFiles.join(unit.dir, "gradle/wrapper/gradle-wrapper.properties"),
        ) ?: return null
        // A properties file with no version that can be parsed gets no meter, as does one below
        // major 7.
        val major = GradleMeter.parseGradleMajor(wrapper) ?: return null
        if (major < 7) return null
        // For the root unit the directory is empty, so this resolves to the project root itself.
        // Normalizing removes any `.` or `..` segments.
        return GradleMeter((files.root().resolve(unit.dir)).normalize())
    }

    /**
     * An unreadable manifest yields null, so the caller falls back to the directory name.
     */
    private fun rootProjectName(manifest: String, content: String?): String? =
        content?.let { GradleSettings.parse(manifest, it).rootProjectName }
}

// Settings files precede the build manifest.
private val settingsFiles = listOf("settings.gradle.kts", "settings.gradle")
private val buildFiles = listOf("build.gradle.kts", "build.gradle")

private fun createParser(): OutputParser =
    DiagnosticReaders.combine(GccDiagnosticParser(), JavacReader())
