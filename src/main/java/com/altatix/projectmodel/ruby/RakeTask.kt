package com.altatix.projectmodel.ruby

/** A Rake task: its full name (`db:migrate`), its `desc` text, and where it is defined. */
data class RakeTask(
    val name: String,
    val description: String?,
    val line: Int?,
    val file: String? = null,
)
