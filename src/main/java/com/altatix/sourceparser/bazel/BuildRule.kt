package com.altatix.sourceparser.bazel

/**
 * One rule call of a BUILD file: `kind(name = "...", ...)` at 1-based [line]. [labels] holds the
 * attributes given as lists of strings (`srcs`, `deps`, `outs`, `tags`, `visibility`...), [strings]
 * those given as one string, or as True or False.
 */
data class BuildRule(
    val name: String,
    val kind: String,
    val line: Int,
    val labels: Map<String, List<Value>> = emptyMap(),
    val strings: Map<String, String> = emptyMap(),
) {
    /** One string of a list attribute. */
    data class Value(val text: String)
}
