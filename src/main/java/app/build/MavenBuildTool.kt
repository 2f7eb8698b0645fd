/*
 * Maps a pom.xml to at most one Maven build unit, skipping any pom.xml nested under another, and
 * builds the compile command and diagnostic readers for that unit.
 */
package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.compiler.metrics.MavenMeter
import com.altatix.diagnostic.reader.JavacReader

/**
 * Maven build tool adapter.
 */
class MavenBuildTool : Tool {
    override val id = "maven"
    override val label = "Maven"
    override val icon = id
    override val extensions = setOf("pom.xml")
    override val installHint = "brew install maven, or add the Maven wrapper (mvn wrapper:wrapper)"

    override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
        val dir = ProjectFiles.parentDir(path)
        // Yields the directories above dir, excluding dir itself, and always ends with the root as
        // ""; for an empty dir the seed is null, so only "" remains.
        val ancestors = generateSequence(dir.takeIf { it.isNotEmpty() }) { d ->
            ProjectFiles.parentDir(d).takeIf { it.isNotEmpty() }
        }.drop(1) + ""

        // A pom.xml in an enclosing directory makes this one a module of that build.
        if (dir.isNotEmpty() && ancestors.any { files.exists(ProjectFiles.join(it, "pom.xml")) }) return emptyList()

        return listOf(
            BuildUnit(
                tool = id,
                dir = dir,
                manifest = path,
                name = dir.substringAfterLast('/').ifEmpty { files.rootName() }
            )
        )
    }

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig {
        // Prefers an mvnw in one of the unit's ancestors, resolved against the project root to a
        // full path, then the mvn that the finder locates, then the bare name mvn.
        val wrapper = files.ancestors(unit.dir).map { ProjectFiles.join(it, "mvnw") }.firstOrNull(files::exists)?.let { files.root().resolve(it).toString() }
            ?: finder.find("mvn")?.toString() ?: "mvn"
        return LaunchConfig(
            launch = RunLaunch("exec", wrapper, listOf("-B", "test-compile")),
            provider = { createReaders() }
        )
    }

    override fun createMetricsHook(unit: BuildUnit, files: ProjectFiles): MetricsHook {
        return MavenMeter()
    }

    private fun createReaders() = DiagnosticReaders.combine(
        JavacReader(),
        GccDiagnosticParser()
    )

    private companion object
}
