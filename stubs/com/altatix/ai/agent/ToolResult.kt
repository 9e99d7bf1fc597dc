// Stand-in for the outside agent runtime's tool result: the text the agent reads and the named outputs the UI shows.
package com.altatix.ai.agent

data class ToolResult(
    val text: String,
    val outputs: List<ToolOutput> = emptyList(),
) {
    companion object {
        @JvmStatic
        fun of(text: String, outputs: List<ToolOutput>): ToolResult = ToolResult(text, outputs)
    }
}
