package com.altatix.compiler.structure.panel

/**
 * main and tests are independent flags, so a main package can have tests.
 */
data class GoPackage(
    /** Directory containing the package's files. */
    val dir: String,
    /** Go import path; may be null. */
    val importPath: String?,
    /** Whether this is a main package. */
    val main: Boolean,
    /** Whether the package has tests. */
    val tests: Boolean,
    /** File for the package; may be null. */
    val file: String?,
)
