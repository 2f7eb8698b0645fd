package com.altatix.projectmodel.scala

/**
 * A library declared in a Mill or sbt build, e.g. `"org.typelevel::cats-core:2.10.0"` gives
 * coordinates `org.typelevel::cats-core` and version `2.10.0`; [configuration] is the sbt
 * configuration (`Test`, `Provided`...) or null, [line] the 1-based line of the declaration.
 */
data class ScalaDependency(
    val coordinates: String,
    val version: String?,
    val configuration: String?,
    val line: Int?,
)
