// Stand-in for the outside agent runtime's tool call: which tool the agent asked for and its JSON arguments.
package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

data class ToolCall(
    val id: String,
    val name: String,
    val arguments: JsonNode,
)
