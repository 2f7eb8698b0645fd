package com.altatix.projectmodel.lua

/** A LuaRocks `.rockspec`, read from its `package = "name"` line. */
class Rockspec(val name: String?) {
    companion object {
        private val PACKAGE = Regex("""(?m)^\s*package\s*=\s*["']([^"']+)["']""")

        /** Text with no `package` field is not a rockspec and gives null. */
        fun parse(text: String): Rockspec? = PACKAGE.find(text)?.let { Rockspec(it.groupValues[1]) }
    }
}
