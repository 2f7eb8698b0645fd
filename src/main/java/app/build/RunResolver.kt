package app.build

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Builds the run's [RunTracker].
 *
 * The tool is derived from the configuration itself, and the build unit it
 * belongs to is then matched against the project's paths: the deepest unit
 * the cwd sits inside runs, first among the catalog's units, else among the
 * units the project's files declare.
 *
 * Configurations whose id starts with one of the skipped prefixes, and
 * group launches, get no tracker.
 */
class RunResolver(
    private val tools: ToolRegistry,
    private val buildUnits: BuildUnitCatalog,
    private val cacheDir: Path,
    private val clock: () -> Long,
) : RunListenerFactory {

    override fun resolve(
        configuration: RunConfigurationResponse,
        response: RunResponse,
    ): RunListener? {
        // These checks come before any path is read, so skipped and group launches never touch the
        // filesystem.
        if (skipPrefixes.any { configuration.id.startsWith(it) }) {
            return null
        }
        val definition = configuration.definition
        if (definition.launch.mode == "group") {
            return null
        }
        // Symlinks are resolved only for an existing cwd, since toRealPath throws on a missing
        // path. startsWith compares whole components, so "/p/ab" is not inside "/p/a".
        val root = Path.of(configuration.root).toRealPath()
        val cwd = Path.of(response.cwd).normalize()
        val dir = if (Files.isDirectory(cwd)) cwd.toRealPath() else cwd
        if (!dir.startsWith(root)) {
            return null
        }
        // Joined with "/" to match unit dirs. The root itself gives "", which only units with an
        // empty dir contain.
        val relativeCwd = root.relativize(dir).joinToString("/")
        val derived = RunCommandResolver.resolve(definition)
        val files = ProjectFiles(root, emptyList())
        val units = buildUnits.listUnits(root)
        // The file scan runs only when no catalog unit of the derived tool contains the cwd.
        val unit = BuildUnitSelector.pickDeepest(units, relativeCwd, derived.tool)
            ?: BuildUnitSelector.pickDeepest(
                BuildUnitSelector.collectUnits(ProjectFiles.scan(root), relativeCwd, tools), relativeCwd, derived.tool,
            )
            ?: return null
        // A unit of another tool than the one the command was derived as gets no metrics hook.
        val hook = if (derived.tool != unit.tool) {
            null
        } else {
            try {
                tools.findTool(unit.tool)?.createMetricsHook(unit, files)
            } catch (e: Exception) {
                // A failed hook does not stop the run. It is still tracked, without a meter.
                System.err.println(
                    "Build metrics: no meter for a run of ${unit.id}; it keeps its wall time only. " +
                        "${e::class.simpleName}: ${e.message}",
                )
                null
            }
        }
        // The newline keeps root and id apart. The name-based UUID gives one configuration under
        // one root the same run directory every time.
        val record = "$root\n${configuration.id}".toByteArray(Charsets.UTF_8)
        val runDir = cacheDir.resolve(UUID.nameUUIDFromBytes(record).toString())
        val metrics = BuildMetrics(unit, hook, runDir)
        val launch = metrics.instrument(
            LaunchConfig(definition.launch, { metrics.outputSink() }, definition.env),
        )
        return RunTracker(
            definition.copy(launch = launch.launch, env = launch.env), metrics, root,
            derived.label, buildUnits, clock,
        )
    }

    companion object {
        /** Configuration id prefixes whose runs are not tracked here. */
        private val skipPrefixes = listOf(
            "build:", "install:", "sync:", "docker:",
            "find-bugs:", "maestro:", "mobilepilot:",
        )
    }
}
