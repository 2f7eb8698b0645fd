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
}
