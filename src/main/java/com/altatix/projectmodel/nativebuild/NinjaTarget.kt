package com.altatix.projectmodel.nativebuild

/**
 * One output of a `build.ninja`, as `ninja -t targets all` lists it (`name: rule`). A [task] is a
 * top-level phony name such as `all` or `test`; [linked] outputs come from a link rule.
 */
data class NinjaTarget(
    val name: String,
    val rule: String?,
) {
    val phony: Boolean get() = rule == "phony"
    val task: Boolean get() = phony && '/' !in name
    val library: Boolean get() = Regex("""\.(a|so|dylib|lib|dll)$|\.so\.""").containsMatchIn(name)
    val intermediate: Boolean get() = (phony && '/' in name) || Regex("""\.(o|obj|gch|pch|d)$""").containsMatchIn(name)
    val linked: Boolean get() = rule?.contains("link", ignoreCase = true) == true

    companion object {
        /** The targets of `ninja -t targets all` output, or null when it is not such a listing. */
        fun parseTargets(text: String): List<NinjaTarget>? {
            val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val targets = lines.mapNotNull { line ->
                val at = line.lastIndexOf(": ")
                if (at <= 0 || line.startsWith("ninja:")) null else NinjaTarget(line.substring(0, at), line.substring(at + 2))
            }
            return targets.takeIf { it.isNotEmpty() && it.size == lines.size }
        }
    }
}
