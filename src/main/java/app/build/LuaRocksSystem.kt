package app.build

import com.altatix.client.request.RunLaunch
import com.altatix.compiler.BuildUnit
import com.altatix.projectmodel.lua.Rockspec

// Lua is checked with luacheck. `ignoredDirs` keeps a dependency tree out of the
// checked set. Without luacheck it falls back to luac, which catches syntax errors
// only.
internal class LuaRocksSystem : Tool {
    override val id = "luarocks"
    override val label = "LuaRocks"
    override val icon = "lua"
    override val extensions = setOf("*.rockspec")
    override val installHint = "brew install luarocks"

    // A rockspec maps to one unit, except one in a `rockspecs/` directory.
    override fun discoverUnits(path: String, files: ProjectFiles): List<BuildUnit> {
        val manifestDir = ProjectFiles.parentDir(path)
        // Only the last path segment is compared, so both `rockspecs` and `a/rockspecs` are
        // skipped.
        if (manifestDir.substringAfterLast('/') == "rockspecs") return emptyList()
        val content = files.readText(path) ?: return emptyList()
        val rockspec = Rockspec.parse(content) ?: return emptyList()
        val name = rockspec.name ?: manifestDir.substringAfterLast('/').ifEmpty { files.rootName() }
        return listOf(BuildUnit(id, manifestDir, path, name))
    }

    override fun createLaunch(unit: BuildUnit, files: ProjectFiles, av: PathFinder): LaunchConfig {
        val luacheck = av.find("luacheck")
        if (luacheck != null) {
            val executable = luacheck.toString()
            // Plain, uncoloured findings with codes and ranges; dependency dirs are
            // excluded.
            val args = listOf(
                "--formatter", "plain", "--codes", "--ranges", "--no-color", ".",
            ) + ignoredDirs.flatMap { listOf("--exclude-files", "$it/**") }
            // luacheck exits 1 or 2 when it reports warnings or errors. Those codes are accepted
            // so that findings still reach the parser.
            return LaunchConfig(
                launch = RunLaunch(
                    executable = executable,
                    args = args,
                ),
                provider = ::createLuacheckParser,
                successCodes = setOf(0, 1, 2),
            )
        }
        // Syntax-only fallback: `luac -p` runs once per file; dependency dirs are
        // pruned from the `find`.
        val luac = av.find("luac")?.toString() ?: "luac"
        // Each directory becomes one `-not -path` test, and find ANDs them. With three directories
        // there are three tests.
        val prune = ignoredDirs.joinToString(" ") { "-not -path './$it/*'" }
        // `\;` runs luac once per file, so a syntax error in one file does not stop the others
        // being checked.
        val script =
            "find . -name '*.lua' $prune " +
            "-exec ${CommandFormatter.quote(luac)} -p {} \\;"
        return LaunchConfig(
            launch = RunLaunch(
                mode = "shell",
                interpreter = "/bin/sh",
                command = script,
            ),
            provider = ::createLuacParser,
            label = "Syntax only: install luacheck (luarocks install luacheck) for unused and undefined names.",
        )
    }
}

// Dependency directories kept out of the check.
private val ignoredDirs =
    listOf("lua_modules", ".luarocks", "node_modules")

private fun createLuacheckParser(): OutputParser = LuacheckOutputParser()

private fun createLuacParser(): OutputParser = LuacheckOutputParser()
