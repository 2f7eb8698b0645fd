package com.altatix.languagehost

import java.nio.file.Path

/**
 * One sync of a language server ([adapterId]) for a [project] below the open [folder]; times are
 * epoch milliseconds.
 */
data class ServerSyncTiming(
    val folder: Path,
    val project: Path,
    val adapterId: String,
    val kind: String,
    val startedAt: Long,
    val endedAt: Long,
    val task: String?,
    val outcome: String,
) {
    /** How long the sync took. */
    val millis: Long get() = endedAt - startedAt
}
