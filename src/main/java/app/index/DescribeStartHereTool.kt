/*
 * Lets the agent read the onboarding page as a tool. execute takes an optional "section" argument
 * and asks the code map from modelProvider for that section, or for the contents when none is
 * given. The page is returned as a ToolResult with a summary and a hint to read on.
 */
package app.index

import com.altatix.ai.agent.ToolResult

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * The onboarding page, read in sections.
 *
 * @param modelProvider yields the current code map.
 */
internal class DescribeStartHereTool(
    private val modelProvider: () -> ProjectKnowledge?,
) : ToolBase() {
    override val name = "describe_start_here"
    override val title = "Reading Start here"

    override val description =
        "Start here, the onboarding page: what the codebase is for, its apps and stacks, how they talk and ship, the domain's words, use cases and entry points, the rules, and how to run it; each fact with its line. No section: the contents."

    /** read with no arguments for Start here's contents: name the section for its body. */
    override val toolSpecification: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty(
                "section",
                "Optional: a section as the contents name it (problem, apps, " +
                    "architecture, deployment, domain, use-cases, rules, start).",
            ).build()

    override suspend fun execute(request: JsonNode): ToolResult {
        val section = JsonArgs.getStringArg(request, "section")
        val page =
            CodeMapAccess.codeMap(modelProvider).getStart(section)
        // When section is absent the summary reads "Start here: contents"; any given name is
        // echoed as is, whatever getStart returns for it.
        return ToolResults.buildResult(
            body = page,
            summary = if (section == null) "Start here: contents" else "Start here: $section",
            hint = "read_code opens a cited line; describe_start_here with another section reads on.",
        )
    }
}
