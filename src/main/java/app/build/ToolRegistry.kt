/*
 * Holds an ordered list of tools, looks them up by id, and gathers build units by asking each tool
 * to discover units at the project paths matched to its extensions. Any exception from a tool's
 * discovery gives an empty list for that path. Units with the same id keep the first one found,
 * and the result is sorted shallowest directory first, then by dir and tool, and capped at 200.
 */
package app.build

import com.altatix.compiler.BuildUnit

class ToolRegistry(private val tools: List<Tool>) {
    private val toolsById = tools.associateBy { it.id }

    fun getTools(): List<Tool> = tools

    fun findTool(id: String): Tool? = toolsById[id]

    /**
     * At most 64 matched paths are tried per tool; because distinctBy runs before sorting, the
     * list order in createDefaults decides which tool's unit survives a shared id.
     */
    fun collectUnits(files: ProjectFiles): List<BuildUnit> {
        val matcher = ExtensionMatcher(files.paths)
        return tools
            .flatMap { tool -> matcher.match(tool.extensions).take(64).flatMap { path -> safeDiscoverUnits(tool, path, files) } }
            .distinctBy { it.id }
            .sortedWith(DepthComparator().thenBy { it.dir }.thenBy { it.tool })
            .take(200)
    }

    private fun safeDiscoverUnits(tool: Tool, path: String, files: ProjectFiles): List<BuildUnit> = runCatching {
        tool.discoverUnits(path, files)
    }.getOrElse { emptyList() }

    private class DepthComparator : Comparator<BuildUnit> {
        override fun compare(a: BuildUnit, b: BuildUnit): Int {
            val da = depth(a)
            val db = depth(b)
            return da.compareTo(db)
        }

        /**
         * Counts directory segments: an empty dir gives 0, "a" gives 0+1=1, "a/b" gives 1+1=2.
         */
        private fun depth(u: BuildUnit): Int {
            return u.dir.count { it == '/' } + if (u.dir.isEmpty()) 0 else 1
        }
    }

    companion object {
        fun createDefaults(): ToolRegistry {
            return ToolRegistry(listOf(
                GradleSystem(),
                MavenBuildTool(),
                TypeScriptTool(),
                PythonTarget(),
                GoBuildSystem(),
                CargoBuildSystem(),
                PhpBuildSystem(),
                BundlerBuildSystem(),
                SbtLanguage(),
                MillBuildTool(),
                DotNetBuildSystem(),
                LuaRocksSystem(),
                RLanguage(),
                JuliaSystem(),
                BazelBuildSystem(),
                SwiftLanguage(),
                XcodeBuildTool(),
                CMakeBuildSystem(),
                MesonBuildTool(),
                NinjaBuildTool(),
                Buck2BuildSystem(),
                XmakeBuildTool(),
                AutotoolsBuildSystem(),
                MakeSystem()
            ))
        }
    }
}
