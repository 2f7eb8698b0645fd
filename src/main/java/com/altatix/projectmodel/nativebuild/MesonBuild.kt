package com.altatix.projectmodel.nativebuild

/** A configured Meson build dir: [name] is its path from the project dir, [updated] when it was last configured (ms). */
data class MesonBuild(
    val name: String,
    val updated: Long,
)
