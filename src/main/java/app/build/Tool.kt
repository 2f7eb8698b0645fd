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
    val group: String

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
     * Resolve the unit's executable for an interactive/background launch.
     *
     * The default returns `null`, meaning no invocation is available.
     */
    fun createInvocation(unit: BuildUnit, files: ProjectFiles, finder: PathFinder): ToolInvocation? = null

    /**
     * Produce an [ArtifactResolver] for the unit's runnable artifact. The default returns `null`,
     * meaning there is nothing to preview-run.
     */
    fun createPreview(unit: BuildUnit, files: ProjectFiles): ArtifactResolver? = null
}
