package com.altatix.projectmodel.julia

import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * A Julia `Manifest.toml`: every resolved package with its version (null for standard libraries)
 * and the names it depends on. Reads format 2 (`[[deps.Name]]`) and the older top-level `[[Name]]`.
 */
class JuliaManifest(val packages: List<Package>) {
    data class Package(val name: String, val version: String?, val dependencies: List<String>)

    companion object {
        private val mapper = TomlMapper.builder().build()

        /** Malformed TOML gives null. */
        fun parse(text: String): JuliaManifest? {
            val root = runCatching { mapper.readTree(text) }.getOrNull() ?: return null
            val table = if (root.has("manifest_format")) root.path("deps") else root
            return JuliaManifest(table.properties().filter { it.value.isArray }.flatMap { (name, entries) ->
                entries.values().map { entry ->
                    // `deps` is a list of names, or a name → uuid table when names are ambiguous.
                    val deps: JsonNode = entry.path("deps")
                    Package(
                        name,
                        entry.path("version").takeIf { it.isString }?.asString(),
                        if (deps.isObject) deps.propertyNames().toList() else deps.values().map { it.asString() },
                    )
                }
            })
        }
    }
}
