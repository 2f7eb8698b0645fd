package com.altatix.client.response

/** A dependency shown in a panel row. `kind` is "library" or "project"; `range` is the declared
 *  requirement, `version` the resolved (or declared) version. */
data class DependencyNodeResponse(
    val name: String,
    val kind: String,
    val version: String? = null,
    val range: String? = null,
    val requested: String? = null,
    val unresolved: String? = null,
    val deduped: Boolean = false,
    val scope: String? = null,
    val libraries: Int? = null,
)
