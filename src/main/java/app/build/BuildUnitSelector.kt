package app.build

import com.altatix.compiler.BuildUnit

/**
 * Picks the build unit a run belongs to.
 *
 * [collectUnits] gathers the units the project's files declare for every
 * tool; [pickDeepest] chooses among units the deepest one that contains the
 * working directory.
 */
object BuildUnitSelector {
    /**
     * The deepest of [units] that contains [path], limited to [tool]'s units
     * when a tool is given.
     */
    fun pickDeepest(units: List<BuildUnit>, path: String, tool: String?): BuildUnit? =
        units
            .filter { (tool == null || it.tool == tool) && isWithin(it.dir, path) }
            .maxByOrNull { if (it.dir.isEmpty()) 0 else it.dir.count { c -> c == '/' } + 1 }

    /** Units declared by the manifests in [path] and the folders above it; a file a tool fails on adds none. Distinct by id. */
    fun collectUnits(files: ProjectFiles, path: String, tools: ToolRegistry): List<BuildUnit> =
        files.ancestors(path).flatMap { file ->
            tools.getTools().flatMap { tool ->
                FileMatcher.match(files, file, tool.extensions)
                    .flatMap { match -> runCatching { tool.discoverUnits(match, files) }.getOrDefault(emptyList()) }
            }
        }.distinctBy { it.id }

    /**
     * An empty dir contains every path. Otherwise the path must equal dir or continue it after
     * "/", so "app" contains "app/x" but not "apps".
     */
    fun isWithin(dir: String, path: String): Boolean =
        dir.isEmpty() || path == dir || path.startsWith("$dir/")
}
