package com.altatix.compiler.bazel

import java.nio.file.Path

/**
 * Workspace layout. [fromBazelInfo] returns null when any of the workspace, execution root or
 * output base keys is missing or empty, or when a path cannot be built.
 */
data class BazelPlaces(
    val workspace: Path,
    val execRoot: Path,
    val outputBase: Path,
    val sdkRoot: String? = null,
    val developerDir: String? = null,
) {
    companion object {
        fun fromBazelInfo(
            info: Map<String, String>,
            sdkRoot: String?,
            developerDir: String?,
        ): BazelPlaces? {
            // Only empty strings are rejected here, so a whitespace-only value passes; the first
            // missing key returns null at once.
            val workspace = info["workspace"]?.takeIf { it.isNotEmpty() } ?: return null
            val execRoot = info["execution_root"]?.takeIf { it.isNotEmpty() } ?: return null
            val outputBase = info["output_base"]?.takeIf { it.isNotEmpty() } ?: return null
            // Blank values collapse to null.
            return runCatching {
                // Path.of can throw InvalidPathException on a malformed string; runCatching turns
                // any such throw into a null result.
                BazelPlaces(
                    workspace = Path.of(workspace),
                    execRoot = Path.of(execRoot),
                    outputBase = Path.of(outputBase),
                    sdkRoot = sdkRoot?.takeIf { it.isNotBlank() },
                    developerDir = developerDir?.takeIf { it.isNotBlank() },
                )
            }.getOrNull()
        }
    }
}
