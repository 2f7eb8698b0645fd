package com.altatix.client.response

data class StructureProjectResponse(
    val id: String,
    val kind: String,                                  // tool id, e.g. "gradle", "node", "bazel"
    val label: String,                                 // tool name shown, e.g. "Gradle"
    val serverName: String,                            // the tool's icon id, e.g. "gradle" (the host reads it by this name)
    val name: String,
    val dir: String,
    val manifest: String,
    val build: BuildUnitResponse? = null,
    val servers: List<StructureServerResponse> = emptyList(),
    val fileCount: Int = 0,
    val repository: String? = null,
    val buildFiles: List<String> = emptyList(),
    val fingerprint: String? = null,
    val syncedAt: Long? = null,
    val stale: Boolean = false,
    val manager: String? = null,
    val framework: String? = null,
    val runId: String? = null,
    val lastKey: String? = null,
)
