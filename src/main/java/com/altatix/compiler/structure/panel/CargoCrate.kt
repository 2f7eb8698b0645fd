package com.altatix.compiler.structure.panel

/**
 * A crate with its manifest and the targets it declares.
 */
data class CargoCrate(
    /** Crate name. */
    val name: String,
    /** Crate directory. */
    val dir: String,
    /** Manifest path. */
    val manifest: String,
    val targets: List<CargoTarget>,
)
