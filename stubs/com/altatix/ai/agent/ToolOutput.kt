// Stand-in for the outside agent runtime's named tool output (a summary line, a list of locations, ...).
package com.altatix.ai.agent

data class ToolOutput(
    val name: String,
    val value: Any?,
)
