package com.altatix.projectmodel.environment

/** A project whose environment is read: its id and kind, its folder and its manifest (folder-relative). */
data class EnvProject(
    val id: String,
    val kind: String,
    val dir: String,
    val manifest: String,
)
