package app.index

import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation

internal object ToolResults {
    /**
     * Builds a tool result. The text is [body], followed by a "Next:" block only
     * when [hint] is given. [summary] and [locations] go into the outputs.
     */
    @JvmStatic
    fun buildResult(
        body: String,
        summary: String,
        locations: List<CodeLocation> = emptyList(),
        hint: String? = null,
    ): ToolResult {
        // The blank line keeps the hint apart from the text. With no hint the text is exactly
        // body, so callers never see an empty "Next:".
        val text =
            if (hint == null) body
            else "$body\n\nNext: $hint"
        return ToolResult
            .of(
                text,
                listOf(
                    ToolOutput("summary", summary),
                    ToolOutput("locations", locations),
                ),
            )
    }

    /**
     * Builds the exception a tool throws when it cannot do its work. The message
     * names what failed and, when [hint] is given, the step to take instead.
     */
    @JvmStatic
    fun errorWithHint(
        what: String,
        hint: String? = null,
    ): ToolException = ToolException(400, if (hint == null) what else "$what\nNext: $hint")

    /** The exception a tool throws for a bad call, with [message] as it is. */
    @JvmStatic
    fun error(message: String): ToolException = ToolException(400, message)
}
