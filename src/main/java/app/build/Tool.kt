package app.build

import com.altatix.compiler.BuildUnit

/**
 * Implemented per build system. ToolRegistry looks tools up by id, so ids should be unique.
 */
interface Tool {
    val id: String
    val label: String
    val icon: String
    val extensions: Set<String>
    val installHint: String

    /**
     * Called once per matched path. ToolRegistry turns any exception thrown here into an empty
     * result.
     */
    fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit>

    fun createLaunch(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): LaunchConfig

    /** Construct the launch configuration for running the unit. By default this is the
     * same as [createLaunch].
     */
    fun buildLaunch(
        unit: BuildUnit,
        files: ProjectFiles,
        finder: PathFinder
    ): LaunchConfig {
        return createLaunch(unit, files, finder)
    }

    /**
     * The one-off setup step the unit needs before its check can work (installing its packages,
     * making its environment, configuring it).
     *
     * The default returns `null`, meaning no step is needed.
     */
    fun createInvocation(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): ToolInvocation? = null

    /**
     * The unit's metrics hook: a [MetricsHook] that [BuildMetrics] applies to a launch and
     * measures the run with. The default returns `null`, meaning the unit's runs are not measured.
     */
    fun createMetricsHook(unit: BuildUnit, files: ProjectFiles): MetricsHook? = null
}
