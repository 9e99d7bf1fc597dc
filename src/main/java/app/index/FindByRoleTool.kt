package app.index

import com.altatix.ai.agent.ToolResult

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Find files by what they do, searched over the per-file summaries and tags.
 * A match is a lead to be verified against the code, not a fact to assert.
 *
 * @param modelProvider yields the current code map.
 */
internal class FindByRoleTool(
    private val modelProvider: () -> ProjectKnowledge?,
) : ToolBase() {
    override val name = "find_by_role"
    override val title = "Finding files by what they do"

    override val description =
        "Find files by what they are for (\"handles authentication\", " +
            "\"talks to the payment provider\"), searched over the summaries and " +
            "tags a model wrote for each file. A match is a lead: read the file " +
            "before stating what it does."

    override val toolSpecification: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty("query", "What the files do, in a few words.")
            .required("query")
            .build()

    /**
     * The query should read as what files do, since the subject renders it as "Files that
     * <query>".
     */
    override suspend fun execute(request: JsonNode): ToolResult {
        val query =
            JsonArgs.getStringArg(request, "query")
                ?: throw ToolResults.error("query is required.")
        val page =
            CodeMapAccess.codeMap(modelProvider).fetchFileSummary(query, 10)
        // Matches come from the model-written summaries and tags, so the next step points to
        // reading the file before anything is stated.
        return ToolResults.buildResult(
            body = page,
            summary = "Files that $query",
            hint = "outline_file or read_code to check a match.",
        )
    }
}
