/*
 * Answers a find_symbol call by reading the required name and the optional kind from the JSON
 * arguments, asking CodeIndex.findSymbols for at most 15 matches, and turning them into a
 * ToolResult through SymbolFormatter. A kind of "type" narrows the index query itself. A kind of
 * "function" only filters the matches after they come back, so a function search can return fewer
 * than 15 rows even when more functions match. An empty answer is returned as an ordinary "No
 * match" result with a hint, not thrown as an error.
 */
package app.index

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.SymbolResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * find_symbol: declarations by name, looked up in the index rather than
 * searched for in the text.
 */
class FindSymbolTool(
    private val index: CodeIndex,
) : ToolBase() {
    override val name: String = "find_symbol"
    override val readsFolder = true

    override val title = "Finding a declaration"

    override val description = "Find where a function, method or class is declared, by name or " +
        "part of a name. `Owner.name` narrows it. Returns the kind, file, lines, signature and " +
        "symbol_id of each match, not the body. Cheaper than search_code when you know the name."

    private val schema = JsonObjectSchema.builder()
        .addStringProperty("name", "The name, or part of it. `Owner.name` to narrow by class.")
        .addEnumProperty(
            "kind",
            listOf("any", "type", "function"),
            "type: classes, structs, interfaces. function: functions and methods. " +
                "Default any.",
        )
        .required("name")
        .build()

    override val toolSpecification: JsonObjectSchema get() = schema

    override suspend fun execute(args: JsonNode): ToolResult {
        val name = JsonArgs.getStringArg(args, "name")
            ?: throw ToolResults.error("name is required.")
        val kind = JsonArgs.getStringArg(args, "kind")

        // Only "type" passes a kind set to the index. "any", "function", an unlisted value or a
        // missing kind all pass null.
        val kinds = if (kind == "type") SymbolFormatter.getSymbolKinds() else null
        // The filter runs after the limit of 15. If 15 matches come back and 10 of them are not
        // callable, a function search shows only 5.
        val found = index.findSymbols(name, 15, kinds)
            // Asking for functions should not list the class that shares its name.
            .filter { kind != "function" || it.callable }
        if (found.isEmpty()) {
            return ToolResults.buildResult(
                "Nothing declared in this folder has a name matching \"$name\".",
                "No match",
                hint = "it may come from a library or the language, or be named " +
                    "differently. search_code finds it by the words around it.",
            )
        }

        // For one match the text reads "1 declaration matching"; for four it reads "4 declarations
        // matching". Each match is then formatted on its own line.
        val text = "${found.size} declaration${if (found.size == 1) "" else "s"} " +
            "matching \"$name\", closest name first:\n" +
            found.joinToString("\n", transform = SymbolFormatter::formatSymbol)
        // For five matches, the title is the first three qualified names joined by ", ", followed
        // by " +2".
        val title = found.take(3).joinToString { qualifiedName(it) } +
            if (found.size > 3) " +${found.size - 3}" else ""
        return ToolResults.buildResult(
            text,
            title,
            locations = found.map(SymbolFormatter::toCodeLocation),
            hint = "these are declarations, not bodies. read_code with a symbol_id " +
                "shows one.",
        )
    }

    /**
     * An owner "Parser" with name "parse" gives "Parser.parse". A blank owner gives just "parse".
     */
    private fun qualifiedName(response: SymbolResponse): String =
        if (response.owner.isBlank()) response.name else "${response.owner}.${response.name}"

    private companion object
}
