package com.altatix.compiler.bazel

import app.build.BazelBuildFiles

data class BazelTarget(
    val pkg: String,
    val name: String,
    val kind: String,
    /** Path of the declaring BUILD file, or null if unknown. */
    val file: String?,
    /** Line of the rule in its BUILD file, or null if unknown. */
    val line: Int?,
    /**
     * Verb supplied by the build system ("test" / "run"). Null when none was supplied; the verb
     * then falls back to a guess from the kind.
     */
    val runs: String? = null,
) {
    val label: String get() = BazelBuildFiles.buildLabel(pkg, name)
    /**
     * Only the part after the last '.' is checked, so "a.b.sh_test" counts as a test.
     */
    val test get() = kind.substringAfterLast('.').let { it.endsWith("_test") || it == "test_suite" }
    val binary get() = kind.substringAfterLast('.').endsWith("_binary")
    /**
     * An explicit runs value always wins. Otherwise test is checked before binary, so "py_test"
     * gives "test", "cc_binary" gives "run", and anything else gives "build".
     */
    val verb get() = runs ?: if (test) "test" else if (binary) "run" else "build"
}
