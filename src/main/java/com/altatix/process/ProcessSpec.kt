package com.altatix.process

import java.nio.file.Path

/**
 * A program to run: its argument vector (the program first), the directory it runs in, and the
 * variables added to the environment it inherits.
 */
data class ProcessSpec(
    val argv: List<String>,
    val workingDirectory: Path,
    val env: Map<String, String> = emptyMap(),
)
