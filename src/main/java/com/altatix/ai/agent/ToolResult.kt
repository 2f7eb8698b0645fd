package com.altatix.ai.agent

/** A tool's answer: the [text] the model reads back, and the [outputs] shown beside it. */
data class ToolResult(val text: String, val outputs: List<ToolOutput> = emptyList()) {
    companion object {
        fun of(text: String, outputs: List<ToolOutput> = emptyList()): ToolResult = ToolResult(text, outputs)
    }
}
