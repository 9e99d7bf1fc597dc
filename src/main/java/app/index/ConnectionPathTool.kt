/*
 * Wraps a path query between two files as an agent tool: execute reads both file arguments, gets
 * the code map from the provider on each call, and returns the map's path text with a short
 * summary.
 */
package app.index

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Traces one chain of call and reference relations between two files. */
class ConnectionPathTool(
    private val pathFinderProvider: () -> ProjectKnowledge?,
) : ToolBase() {
    override val name = "connection_path"
    override val title = "Tracing how two parts connect"
    override val description = "The shortest chain of calls and type references from one source to another on the codebase map."

    override val toolSpecification: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("from", "The file it starts at, exactly as a hit or listing showed it.")
        .addStringProperty("to", "The file it should reach.")
        .required("from", "to")
        .build()

    override suspend fun execute(input: JsonNode): ToolResult {
        // When either argument is absent, the call throws an error result instead of returning
        // one.
        val start = JsonArgs.getStringArg(input, "from") ?: throw ToolResults.error("from is required.")
        val end = JsonArgs.getStringArg(input, "to") ?: throw ToolResults.error("to is required.")
        val pathFinder = CodeMapAccess.codeMap(pathFinderProvider)
        // The summary keeps only the final segment of each path, so "src/app/A.kt" becomes "A.kt";
        // a name without a slash stays whole.
        return ToolResults.buildResult(
            body = pathFinder.getPathsBetween(start, end),
            summary = "Path from ${start.substringAfterLast('/')} to ${end.substringAfterLast('/')}")
    }
}
