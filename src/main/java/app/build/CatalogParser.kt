package app.build

import com.altatix.projectmodel.gradle.CatalogLibrary
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Reads a Gradle version catalog (`gradle/libs.versions.toml`). Aliases are keyed in accessor form:
 * `kotlin-jvm` and `kotlin_jvm` both become `kotlin.jvm`, as in `libs.plugins.kotlin.jvm`.
 * Missing or unreadable text gives empty maps.
 */
object CatalogParser {
    private val mapper = TomlMapper.builder().build()

    /** Plugin alias to plugin id, from the `[plugins]` table. */
    fun parse(text: String?): Map<String, String> =
        entries(text, "plugins").mapNotNull { (alias, node) ->
            val id = if (node.isString) node.asString().substringBefore(':') else node.path("id").asString(null)
            id?.let { accessor(alias) to it }
        }.toMap()

    /** Library alias (lower-cased accessor form) to its module and version, from the `[libraries]` table. */
    fun librariesByAlias(text: String?): Map<String, CatalogLibrary> {
        val versions = entries(text, "versions").associate { (name, node) -> name to versionOf(node, emptyMap()) }
        return entries(text, "libraries").mapNotNull { (alias, node) ->
            val library = if (node.isString) {
                val parts = node.asString().split(':')
                if (parts.size < 2) null else CatalogLibrary("${parts[0]}:${parts[1]}", parts.getOrNull(2))
            } else {
                val module = node.path("module").asString(null)
                    ?: node.path("group").asString(null)?.let { group -> node.path("name").asString(null)?.let { "$group:$it" } }
                module?.let { CatalogLibrary(it, versionOf(node.path("version"), versions)) }
            }
            library?.let { accessor(alias).lowercase() to it }
        }.toMap()
    }

    /** A version given as text, as `{ ref = "x" }`, or as a rich version (`strictly`, `require`, `prefer`). */
    private fun versionOf(node: JsonNode, versions: Map<String, String?>): String? = when {
        node.isString -> node.asString()
        node.isObject -> node.path("ref").asString(null)?.let { versions[it] }
            ?: listOf("strictly", "require", "prefer").firstNotNullOfOrNull { node.path(it).asString(null) }
        else -> null
    }

    private fun accessor(alias: String): String = alias.replace('-', '.').replace('_', '.')

    private fun entries(text: String?, table: String): List<Pair<String, JsonNode>> {
        if (text.isNullOrBlank()) return emptyList()
        val root = runCatching { mapper.readTree(text) }.getOrNull() ?: return emptyList()
        return root.path(table).properties().map { it.key to it.value }
    }
}
