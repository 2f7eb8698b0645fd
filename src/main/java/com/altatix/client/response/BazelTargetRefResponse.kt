package com.altatix.client.response

/** Order matters: BazelPathsTool calls `copy(component1(), component2(), null, null)` to clear
 *  [attribute] and [through]. */
data class BazelTargetRefResponse(
    val label: String,
    val kind: String? = null,
    val attribute: String? = null,
    val through: String? = null,
    val file: String? = null,
    val line: Int? = null,
)
