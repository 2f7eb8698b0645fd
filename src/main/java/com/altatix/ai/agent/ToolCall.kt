package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** One call of a tool by the assistant: the JSON object of the arguments the model gave. */
data class ToolCall(val arguments: JsonNode)
