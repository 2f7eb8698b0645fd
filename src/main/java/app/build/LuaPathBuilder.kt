package app.build

import com.altatix.projectmodel.lua.Rockspec

/** Builds the `LUA_PATH` that lets a rock's programs `require` its modules from the source tree. */
object LuaPathBuilder {
    /**
     * One `dir/?.lua;dir/?/init.lua` pair per folder the rock's modules live under (e.g. `src/` for
     * `["a.b"] = "src/a/b.lua"`), then `;;` for Lua's default path. Null when no module file fits its name.
     */
    fun luaPath(rock: Rockspec): String? {
        val roots = rock.modules.mapNotNull { (module, file) ->
            val path = module.replace('.', '/')
            listOf("$path.lua", "$path/init.lua").firstOrNull { file == it || file.endsWith("/$it") }?.let { file.removeSuffix(it) }
        }.distinct()
        if (roots.isEmpty()) return null
        return roots.joinToString(";") { "$it?.lua;$it?/init.lua" } + ";;"
    }
}
