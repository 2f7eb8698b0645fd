package com.altatix.projectmodel.gradle

/** A library of `gradle/libs.versions.toml`: its `group:name` module and version, when one is set. */
data class CatalogLibrary(val module: String, val version: String?)
