package com.altatix.projectmodel.julia

import tools.jackson.dataformat.toml.TomlMapper

/** A Julia `Project.toml`: the project's name, when it has one. */
class JuliaProject(val name: String?) {
    companion object {
        private val mapper = TomlMapper.builder().build()

        /** Malformed TOML gives null. */
        fun parse(text: String): JuliaProject? {
            val root = runCatching { mapper.readTree(text) }.getOrNull() ?: return null
            return JuliaProject(root.path("name").takeIf { it.isString }?.asString())
        }
    }
}
