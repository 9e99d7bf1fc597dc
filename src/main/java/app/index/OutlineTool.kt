/*
 * Lists the declarations the index holds for one file. It rejects a missing argument or an
 * unindexed path first, returns a plain result when the file has no symbols, and otherwise renders
 * up to MAX_SYMBOLS of them through SymbolFormatter. The listing may be prefixed by a description
 * from the project knowledge. The result's summary counts every symbol, while its locations cover
 * only the listed ones.
 */
package app.index

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Lists what a file declares, in source order: classes, functions and methods with their signatures,
 * their lines and their `symbol_id`.
 */
class OutlineTool(private val index: CodeIndex, private val modelProvider: () -> ProjectKnowledge?) : ToolBase() {
    override val name = "outline_file"
    override val readsFolder = true
    override val title = "Outlining a file"
    override val description =
        "List what a file declares, in source order: its classes, functions and methods with their lines, signatures " +
            "and symbol_ids. Use it to see a file's shape before reading any of it."

    private val schema = JsonObjectSchema.builder()
        .addStringProperty("file", "A file path exactly as a hit or listing showed it.")
        .required("file")
        .build()

    override val toolSpecification: JsonObjectSchema get() = schema

    override suspend fun execute(arguments: JsonNode): ToolResult {
        // A missing file argument ends the call with an error before the index is consulted.
        val file = JsonArgs.getStringArg(arguments, "file")
            ?: throw ToolResults.error("file is required.")
        if (!index.isIndexedFile(file)) throw ToolResults.errorWithHint(
            "$file is not an indexed source file.",
            "use a path exactly as search_code or list_files returned it.",
        )

        val symbols = index.findSymbolsInFile(file)
        // An indexed file with no symbols is a normal result, not an error, so the caller is
        // steered to read_code instead.
        if (symbols.isEmpty()) return ToolResults.buildResult(
            "$file declares no functions or classes the index knows. It may be configuration, markup or top-level script.",
            summary = "Nothing declared",
            hint = "read_code with file and a line range shows its text.",
        )

        // What the file is for, if the project knowledge describes it; any failure leaves it out.
        val about = runCatching { modelProvider()?.fetchFileInfo(file) }.getOrNull()
            ?.let { "What it is for (written by a model from its outline): $it\n" }.orEmpty()

        // The header counts all symbols, even when the list is cut. With 95 symbols the header
        // says 95, 80 are listed, and the tail reads "… and 15 more."
        val text = about +
            "$file declares ${symbols.size}:\n" +
            symbols.take(MAX_SYMBOLS).joinToString("\n", transform = SymbolFormatter::formatSymbol) +
            if (symbols.size > MAX_SYMBOLS) "\n… and ${symbols.size - MAX_SYMBOLS} more." else ""

        // The summary pluralises by count, so 1 gives "1 declaration". The locations use the same
        // take(MAX_SYMBOLS) as the text, so they match the listed lines one for one.
        return ToolResults.buildResult(
            text,
            summary = "${file.substringAfterLast('/')}: ${symbols.size} " +
                "declaration${if (symbols.size == 1) "" else "s"}",
            locations = symbols.take(MAX_SYMBOLS).map { SymbolFormatter.toCodeLocation(it) },
        )
    }

    private companion object {
        // At most this many declarations are listed.
        private const val MAX_SYMBOLS = 80
    }
}
