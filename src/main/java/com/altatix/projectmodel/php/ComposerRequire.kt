package com.altatix.projectmodel.php

/** A package that composer.json requires: its constraint, its table (`require`, `require-dev`) and 1-based line. */
data class ComposerRequire(
    val name: String,
    val constraint: String,
    val table: String,
    val line: Int?,
)
