package com.altatix.projectmodel.julia

import com.altatix.projectmodel.TomlTree
import tools.jackson.dataformat.toml.TomlMapper

/**
 * A Julia `Project.toml`: the project's name, when it has one, and its [dependencies]: the `[deps]`
 * entries, then the `[extras]` that `[targets] test` names, each with its `[compat]` entry.
 */
class JuliaProject(val name: String?, val dependencies: List<Dependency> = emptyList()) {
    /** One dependency with its `[compat]` constraint and its 1-based line. */
    data class Dependency(val name: String, val compat: String?, val test: Boolean, val line: Int?)

    companion object {
        private val mapper = TomlMapper.builder().build()

        /** Malformed TOML gives null. */
        fun parse(text: String): JuliaProject? {
            val root = runCatching { mapper.readTree(text) }.getOrNull() ?: return null
            val tree = TomlTree.parse(text)
            val testTargets = root.path("targets").path("test").values().map { it.asString() }.toSet()
            fun read(table: String, test: Boolean) = root.path(table).propertyNames()
                .filter { !test || it in testTargets }
                .map { dep ->
                    val compat = root.path("compat").path(dep).takeIf { it.isString }?.asString()
                    Dependency(dep, compat, test, tree?.lineOf(listOf(table), dep))
                }
            return JuliaProject(
                root.path("name").takeIf { it.isString }?.asString(),
                read("deps", false) + read("extras", true),
            )
        }
    }
}
