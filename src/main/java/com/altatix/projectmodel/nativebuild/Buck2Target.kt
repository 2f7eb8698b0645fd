package com.altatix.projectmodel.nativebuild

/** A Buck2 target `cell//pkg:name` of rule [kind] (e.g. `cxx_binary`), declared in [file] at [line]. */
data class Buck2Target(
    val cell: String,
    val pkg: String,
    val name: String,
    val kind: String,
    val file: String?,
    val line: Int?,
) {
    val packageLabel: String get() = "$cell//$pkg"
    val label: String get() = "$packageLabel:$name"
    val test: Boolean get() = kind == "test" || kind.endsWith("_test")
    val binary: Boolean get() = kind.endsWith("_binary")

    /** The `buck2` verb of the target's own run: `test` for tests, else `build`. */
    val verb: String get() = if (test) "test" else "build"
}
