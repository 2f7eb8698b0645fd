package com.altatix.projectmodel.php

import com.altatix.client.Json
import tools.jackson.core.JsonToken
import tools.jackson.databind.JsonNode

/**
 * A composer.json: the package [name], the packages it requires (platform requirements such as
 * `php` or `ext-json` left out) and its scripts, each with the line that declares it.
 */
class ComposerManifest(
    val name: String?,
    val requires: List<ComposerRequire>,
    val scripts: List<ComposerScript>,
) {
    /** A `scripts` entry: its commands, its `scripts-descriptions` text and 1-based line. */
    data class ComposerScript(
        val name: String,
        val description: String?,
        val commands: List<String>,
        val line: Int?,
    )

    fun requires(pkg: String): Boolean = requires.any { it.name.equals(pkg, ignoreCase = true) }

    companion object {
        /** The require tables and the dependency scope of each. */
        val TABLES: Map<String, String?> = linkedMapOf("require" to null, "require-dev" to "dev")

        /** `php`, `hhvm`, `composer-*-api` and `ext-*`/`lib-*` names: a platform, not a package. */
        fun isPlatformRequirement(name: String): Boolean = '/' !in name

        /** Null when the text is not a JSON object. */
        fun parse(text: String): ComposerManifest? {
            val root = runCatching { Json.mapper.readTree(text) }.getOrNull()?.takeIf { it.isObject } ?: return null
            val lines = keyLines(text)
            val requires = TABLES.keys.flatMap { table ->
                root.path(table).properties()
                    .filter { it.value.isString && !isPlatformRequirement(it.key) }
                    .map { ComposerRequire(it.key, it.value.asString(), table, lines[table to it.key]) }
            }
            val descriptions = root.path("scripts-descriptions")
            val scripts = root.path("scripts").properties().map { (key, value) ->
                val commands = if (value.isArray) value.values().map(JsonNode::asString) else listOf(value.asString())
                ComposerScript(key, descriptions.path(key).asString("").ifEmpty { null }, commands, lines["scripts" to key])
            }
            return ComposerManifest(root.path("name").asString("").ifEmpty { null }, requires, scripts)
        }

        /** The 1-based line of each key one level inside a top-level object, by (table, key). */
        private fun keyLines(text: String): Map<Pair<String, String>, Int> {
            val lines = mutableMapOf<Pair<String, String>, Int>()
            Json.mapper.createParser(text).use { parser ->
                var depth = 0
                var table = ""
                var token = parser.nextToken()
                while (token != null) {
                    when (token) {
                        JsonToken.START_OBJECT, JsonToken.START_ARRAY -> depth++
                        JsonToken.END_OBJECT, JsonToken.END_ARRAY -> depth--
                        JsonToken.PROPERTY_NAME -> when (depth) {
                            1 -> table = parser.currentName()
                            2 -> lines.putIfAbsent(table to parser.currentName(), parser.currentTokenLocation().lineNr)
                        }
                        else -> {}
                    }
                    token = parser.nextToken()
                }
            }
            return lines
        }
    }
}
