package com.altatix.ai.agent

/** A named part of a tool's answer besides its text, such as the one-line `summary` shown to the user. */
data class ToolOutput(val name: String, val text: String)
