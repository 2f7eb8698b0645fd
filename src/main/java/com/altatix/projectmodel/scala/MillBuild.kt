/*
 * Reads a Mill build's text through a statement scanner callback and gathers modules in a map
 * keyed by dotted path. A module enters the map when its object declaration opens a block. Later
 * statements directly inside that object replace its entry with a copy that adds moduleDeps or
 * libraries. The map keeps insertion order, so modules come out in the order they are declared.
 */
package com.altatix.projectmodel.scala

import app.build.GradleScriptParser

/** The modules a Mill build file (`build.mill`, `build.sc`) defines with `object x extends ...Module`, nested ones included. */
class MillBuild(val modules: List<MillModule>) {
    companion object {
        private val OBJECT = Regex("""^object\s+(\w+)\s+extends\s+(.+)$""")
        private val MODULE_DEPS = Regex("""^def\s+moduleDeps\s*=\s*\w*\s*\((.*)\)""", RegexOption.DOT_MATCHES_ALL)
        private val DEPS = Regex("""^def\s+(ivyDeps|mvnDeps|compileIvyDeps|compileMvnDeps|runIvyDeps|runMvnDeps)\b""")
        private val LIBRARY = Regex("""(?:ivy|mvn)"([^"]+)"""")

        /** A blank file gives null. */
        fun parse(text: String): MillBuild? {
            if (text.isBlank()) return null
            val modules = LinkedHashMap<String, MillModule>()
            GradleScriptParser.scan(text) { statement, stack, line, opens ->
                val path = stack.mapNotNull { OBJECT.find(it)?.groupValues?.get(1) }
                // A statement nested inside anything other than an object declaration is skipped,
                // so code inside a def body never attaches to a module.
                if (path.size != stack.size) return@scan
                val declared = OBJECT.find(statement)
                if (declared != null && opens) {
                    // An object `foo` declared inside object `bar` gets the path `bar.foo`.
                    val name = (path + declared.groupValues[1]).joinToString(".")
                    // The test flag comes from the extends clause, e.g. `extends ScalaTests` or
                    // `... with TestModule`.
                    val test = Regex("""Tests?\b|TestModule""").containsMatchIn(declared.groupValues[2])
                    modules[name] = MillModule(name, test, line)
                    return@scan
                }
                // Settings attach only to a module already declared at the enclosing path;
                // top-level statements have path "" and are dropped.
                val module = modules[path.joinToString(".")] ?: return@scan
                MODULE_DEPS.find(statement)?.let { deps ->
                    modules[module.path] = module.copy(moduleDeps = deps.groupValues[1].split(',').map { it.trim().removePrefix("build.") }.filter { it.isNotEmpty() })
                }
                DEPS.find(statement)?.let { deps ->
                    val configuration = when {
                        // `compileIvyDeps` gives "compile", `runMvnDeps` gives "runtime" and plain
                        // `ivyDeps` gives null.
                        deps.groupValues[1].startsWith("compile") -> "compile"
                        deps.groupValues[1].startsWith("run") -> "runtime"
                        else -> null
                    }
                    val libraries = LIBRARY.findAll(statement).map {
                        val coordinate = it.groupValues[1]
                        // `ivy"org::cats-core:2.10.0"` splits at its last colon into coordinates
                        // `org::cats-core` and version `2.10.0`.
                        ScalaDependency(coordinate.substringBeforeLast(':'), coordinate.substringAfterLast(':'), configuration, line)
                    }
                    modules[module.path] = module.copy(libraries = module.libraries + libraries)
                }
            }
            return MillBuild(modules.values.toList())
        }
    }
}

/** A Mill module: its dotted [path] (e.g. `foo.test`), whether it is a test module, its line, the modules it depends on and its libraries. */
data class MillModule(
    val path: String,
    val test: Boolean,
    val line: Int?,
    val moduleDeps: List<String> = emptyList(),
    val libraries: List<ScalaDependency> = emptyList(),
)
