package app.index

import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation

/**
 * Builds a tool result. The text is [what], followed by a "Next:" block only
 * when [recovery] is given. [summary] and [locations] go into the outputs.
 */
fun buildResult(
    what: String,
    summary: String,
    locations: List<CodeLocation> = emptyList(),
    recovery: String? = null,
): ToolResult {
    // The blank line keeps the hint apart from the text. With no recovery the body is exactly
    // what, so callers never see an empty "Next:".
    val body =
        if (recovery == null) what
        else "$what\n\nNext: $recovery"
    return ToolResult
        .of(
            body,
            listOf(
                ToolOutput("summary", summary),
                ToolOutput("locations", locations),
            ),
        )
}

/**
 * Builds the exception a tool throws when it cannot do its work. The message
 * names what failed and, when [next] is given, the step to take instead.
 */
fun errorWithHint(
    what: String,
    next: String? = null,
): ToolException2 = ToolException2(if (next == null) what else "$what\nNext: $next")
