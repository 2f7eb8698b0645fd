package com.altatix.compiler.structure.panel

/**
 * kind is kept as a raw Cargo string; file may be absent.
 */
data class CargoTarget(
    /** Cargo target kind. */
    val kind: String,
    val name: String,
    /** Source file; may be null. */
    val file: String?,
)
