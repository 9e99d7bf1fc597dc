/*
 * An agent tool that reports how far a change reaches. It reads an optional symbol_id, asks the
 * code map resolved from the model source for the impact, and wraps the answer with a title chosen
 * by whether an id was given, plus a hint naming follow-up tools.
 */
package app.index

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class DescribeImpactTool(
    modelSource: () -> ProjectKnowledge?,
) : ToolBase() {
    override val name = "describe_impact"
    override val title = "Working out which files a change reaches"

    override val description =
        "What a change reaches through the call graph: the files changed, the files that call into them up to three calls away, and the tests that reach them. Of the uncommitted work, or of one function with `symbol_id`."

    override val toolSpecification: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty(
                "symbol_id",
                "Optional: a function's id exactly as find_symbol or an outline gave it.",
            )
            .build()

    private val modelSource = modelSource

    override suspend fun execute(arguments: JsonNode): ToolResult {
        // May be null; the same value goes to getImpact and picks the title, so a null gives
        // "Impact of the changes".
        val symbolId = JsonArgs.getStringArg(arguments, "symbol_id")
        val result = CodeMapAccess.codeMap(modelSource).getImpact(symbolId)
        return ToolResults.buildResult(
            result,
            if (symbolId == null) "Impact of the changes" else "Impact of one function",
            hint = "find_references shows each call; read_code the lines.",
        )
    }
}
