package com.altatix.projectmodel.r

/**
 * An R package `DESCRIPTION` file (Debian control format): the package name and the packages its
 * Depends, Imports, LinkingTo, Suggests and Enhances fields list.
 */
class RDescription(val name: String?, val dependencies: List<Dependency> = emptyList()) {
    /** One listed package: its version [constraint] such as `>= 1.0`, its [field] and 1-based [line]. */
    data class Dependency(val name: String, val constraint: String?, val field: String, val line: Int)

    companion object {
        private val PACKAGE = Regex("""(?m)^Package:\s*(\S+)\s*$""")
        private val FIELDS = setOf("Depends", "Imports", "LinkingTo", "Suggests", "Enhances")
        private val ENTRY = Regex("""([A-Za-z][A-Za-z0-9.]*)\s*(?:\(\s*([^)]*?)\s*\))?""")

        fun parse(text: String): RDescription {
            val dependencies = mutableListOf<Dependency>()
            var field: String? = null
            text.lines().forEachIndexed { index, line ->
                // A line starting with a space continues the field above it.
                val value = if (line.startsWith(" ") || line.startsWith("\t")) line else {
                    field = line.substringBefore(':', "").takeIf { it in FIELDS }
                    line.substringAfter(':')
                }
                val current = field ?: return@forEachIndexed
                value.split(',').forEach { part ->
                    ENTRY.matchEntire(part.trim())?.let { match ->
                        dependencies += Dependency(match.groupValues[1], match.groupValues[2].ifEmpty { null }, current, index + 1)
                    }
                }
            }
            return RDescription(PACKAGE.find(text)?.groupValues?.get(1), dependencies)
        }
    }
}
