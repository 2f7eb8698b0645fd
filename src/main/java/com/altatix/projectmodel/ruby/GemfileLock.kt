package com.altatix.projectmodel.ruby

/**
 * A Gemfile.lock: the resolved [specs] of its GEM, GIT and PATH sections, each with the gems it
 * depends on, and the top-level [dependencies] of its DEPENDENCIES section, with their
 * requirements (null when none is given).
 */
class GemfileLock(
    val specs: List<Spec>,
    val dependencies: List<Pair<String, String?>>,
) {
    /** A resolved gem; [local] for a PATH gem, whose version is the project's own. */
    data class Spec(
        val name: String,
        val version: String?,
        val local: Boolean,
        val dependencies: List<Pair<String, String?>>,
    )

    companion object {
        // "name (requirement)" or "name", with a trailing "!" for gems from a source block.
        private val entry = Regex("""^([^\s(!]+)!?(?:\s+\((.*)\))?!?$""")

        fun parse(text: String): GemfileLock {
            val specs = mutableListOf<Spec>()
            val dependencies = mutableListOf<Pair<String, String?>>()
            var section = ""
            var current: Spec? = null
            for (raw in text.lines()) {
                if (raw.isBlank()) continue
                val indent = raw.length - raw.trimStart().length
                val match = entry.matchEntire(raw.trim())
                when {
                    indent == 0 -> section = raw.trim()
                    section == "DEPENDENCIES" && indent == 2 && match != null ->
                        dependencies += match.groupValues[1] to match.groupValues[2].ifEmpty { null }
                    section in sourceSections && indent == 4 && match != null -> {
                        val version = match.groupValues[2].ifEmpty { null }
                        current = Spec(match.groupValues[1], version, section == "PATH", emptyList())
                        specs += current
                    }
                    section in sourceSections && indent == 6 && match != null && current != null -> {
                        val updated = current.copy(dependencies = current.dependencies + (match.groupValues[1] to match.groupValues[2].ifEmpty { null }))
                        specs[specs.lastIndex] = updated
                        current = updated
                    }
                }
            }
            return GemfileLock(specs, dependencies)
        }

        private val sourceSections = setOf("GEM", "GIT", "PATH")
    }
}
