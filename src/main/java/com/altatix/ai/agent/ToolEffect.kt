package com.altatix.ai.agent

/** What a tool does to the open folder: [READ] tools only look at it. */
enum class ToolEffect { READ }
