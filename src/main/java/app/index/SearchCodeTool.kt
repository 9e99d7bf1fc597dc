/*
 * Exposes code search as an agent tool: execute reads and clamps the arguments, then the
 * companion's search asks the CodeIndex for hits and shapes them into a ToolResult. The text lists
 * each hit as a header line followed by its numbered excerpt. The outputs carry a summary naming
 * at most three hits and one location per hit. An empty hit list returns early with a hint to try
 * other words, and a full list adds a hint to narrow the query.
 */
package app.index

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.SearchHit
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Searches the open codebase. Each hit is printed with its file, line range,
 * symbol and ids, followed by a numbered excerpt of the source.
 */
class SearchCodeTool(
    private val backend: CodeIndex,
) : ToolBase() {
    override val name = "search_code"

    override val readsFolder = true

    override val title = "Searching the code"

    override val description =
        "Search the open codebase. Finds functions and classes by exact name first, then files " +
            "by path, then any code by its words (identifiers are split, so `order total` finds " +
            "orderTotal and order_total). Returns source excerpts with file, lines and ids. " +
            "Use identifiers, error text or domain words the code would contain, not a question."

    override val toolSpecification: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty(
                "query",
                "Words to look for, at most 300 characters.",
            ).addIntegerProperty(
                "limit",
                "How many hits to return, 1 to 12. Default 8.",
            ).required("query")
            .build()

    override suspend fun execute(args: JsonNode): ToolResult {
        // A missing, JSON null or blank query throws a ToolException with status 400 instead of
        // returning a result.
        val query =
            JsonArgs.getStringArg(args, "query")
                ?: throw ToolResults.errorWithHint(
                    "query is required.",
                    "call search_code with the words to look for.",
                )
        // A missing limit, or one that cannot be read as an int, falls back to 8; coerceIn then
        // clamps any int, so 0 becomes 1 and 50 becomes 12.
        val limit = JsonArgs.getIntArg(args, "limit") ?: 8
        return search(backend, query, limit.coerceIn(1, 12))
    }

    companion object Searcher {
        /**
         * Search and shape the results: the rendered hits as text, a short
         * summary and the location of each excerpt.
         */
        suspend fun search(
            backend: CodeIndex,
            query: String,
            limit: Int,
        ): ToolResult {
            val response = backend.search(query, limit)
            val hits = response.hits
            if (hits.isEmpty()) {
                // The message quotes response.query, the query as the backend's response carries
                // it, rather than the argument.
                return ToolResults.buildResult(
                    "No code matched \"${response.query}\".",
                    "No matches",
                    hint =
                        "nothing matched. Try other words the code might use (an identifier, " +
                            "an error message, a file name). Do not widen to guesses: if it " +
                            "still is not found, say so.",
                )
            }

            val text =
                buildString {
                    // The plural follows the count: 1 gives "1 hit", 2 gives "2 hits".
                    appendLine("${hits.size} hit${if (hits.size == 1) "" else "s"} for \"${response.query}\", best first.")
                    hits.forEachIndexed { index, hit ->
                        appendLine()
                        // A hit without a symbol prints "(no symbol)", and the symbol_id part
                        // appears only when symbolId is non-null.
                        append(
                            "${index + 1}. ${hit.file}:${hit.startLine}-${hit.endLine} · " +
                                "${hit.symbol ?: "(no symbol)"} (${hit.kind}, ${hit.language}) · " +
                                "id=${hit.id}${hit.symbolId?.let { " · symbol_id=$it" } ?: ""}",
                        )
                        appendLine()
                        // Numbering starts at excerptStartLine, so an excerpt may begin partway
                        // into the hit's startLine-endLine span.
                        append(hit.excerpt.numberLines(start = hit.excerptStartLine))
                        appendLine()
                    }
                }.trimEnd()

            // The first three hits, by symbol or else by file name.
            val summary =
                "${hits.size} hit${if (hits.size == 1) "" else "s"}: " +
                    hits.take(3).joinToString { it.symbol ?: it.file.substringAfterLast('/') }

            val locations = hits.map { toLocation(it) }

            // Reaching the limit, such as 8 hits for a limit of 8, means the backend may have cut
            // the list short.
            val recovery =
                if (hits.size >= limit) {
                    "the list is full, so there may be more. Narrow the query instead of raising the limit. " +
                        "An excerpt is a few lines: read_code with a hit's id shows the whole span."
                } else {
                    "an excerpt is a few lines: read_code with a hit's id shows the whole span."
                }
            // Passing recovery as the hint appends a "Next:" block to the text after a blank line.
            return ToolResults.buildResult(text, summary, locations, recovery)
        }

        // The lines covered by the excerpt, not the whole span of the hit.
        private fun toLocation(hit: SearchHit): CodeLocation =
            CodeLocation(
                hit.file,
                hit.excerptStartLine,
                hit.excerptStartLine + hit.excerpt.lines().size - 1,
                hit.symbol,
            )
    }
}
