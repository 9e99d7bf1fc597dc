/*
 * An argument-free agent tool: each execute call resolves the code map from the model source and
 * returns its domains as a result titled "Domains".
 */
package app.index

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class DescribeDomainsTool(
    modelSource: () -> ProjectKnowledge?,
) : ToolBase() {
    override val name = "describe_domains"
    override val title = "Reading the domains"

    override val description =
        "The business domains a model grouped the code's flows into: each one's entities, rules and flows."

    /**
     * Empty schema, so execute ignores whatever arguments it receives.
     */
    override val toolSpecification: JsonObjectSchema = JsonObjectSchema.builder().build()

    private val modelSource = modelSource

    override suspend fun execute(arguments: JsonNode): ToolResult {
        val result = CodeMapAccess.codeMap(modelSource).getDomains()
        return ToolResults.buildResult(result, "Domains")
    }
}
