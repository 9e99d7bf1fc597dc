/*
 * Resolves one code span in one of three ways: a file with a start line, an id at a revision, or
 * an id alone. Revision reads go through ToolRunner.runOnRevision against that commit's code, and
 * the others go to the live index. Every path either yields a span or throws an error with a hint.
 * The span is then rendered as a header plus numbered lines. Reads are capped at MAX_SPAN lines,
 * and a truncated span gets a hint naming the next line to read.
 */
package app.index

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads code by id or by file and line range, with line numbers.
 *
 * With `revision`, the same read is done on the code as that commit has it.
 */
class ReadCodeTool(private val index: CodeIndex) : ToolBase() {
    override val name = "read_code"
    override val readsFolder = true
    override val title = "Reading the code"
    override val description =
        "Read source with line numbers. Give `id` (a search hit's id or a " +
            "symbol_id) to read that whole function, class or span, or `file` with " +
            "`start_line` and `end_line` for a line range of an indexed file. At " +
            "most 200 lines per call. Give `revision` (a branch, tag or sha) to read " +
            "the code as that commit has it, without checking it out: a pull " +
            "request's base, say."

    private val schema = JsonObjectSchema.builder()
        .addStringProperty("id", "A search hit's id or a symbol_id. With revision, a symbol_id only.")
        .addStringProperty("file", "A file path exactly as a hit showed it. Only with start_line and end_line.")
        .addIntegerProperty("start_line", "First line, from 1.")
        .addIntegerProperty("end_line", "Last line, inclusive.")
        .addStringProperty(
            "revision",
            "Optional. A branch, tag or commit sha (as git_log shows it) to read as that commit " +
                "has the code, without checking it out. Leave it out for the files on disk.",
        )
        .build()

    override val toolSpecification: JsonObjectSchema get() = schema

    override suspend fun execute(arguments: JsonNode): ToolResult {
        val id = JsonArgs.getStringArg(arguments, "id")
        val file = JsonArgs.getStringArg(arguments, "file")
        val startLine = JsonArgs.getIntArg(arguments, "start_line")
        // A blank or whitespace-only revision counts as absent, so the read uses the files on
        // disk.
        val revision = JsonArgs.getStringArg(arguments, "revision")?.trim()?.ifBlank { null }

        // The branch order sets precedence. A file with a start_line wins even when an id is also
        // given. An id with a revision comes before an id alone. A file without a start_line falls
        // through to the id branches or to the final error.
        val span = when {
            file != null && startLine != null -> {
                val end = JsonArgs.getIntArg(arguments, "end_line")
                // Only the upper end is capped. With start_line 50 and no end_line, the end
                // becomes 249, which is 200 lines inclusive. With end_line 400 it also becomes
                // 249, and with end_line 100 it stays 100.
                val capped = (end ?: startLine + MAX_SPAN - 1).coerceAtMost(startLine + MAX_SPAN - 1)
                if (revision != null) {
                    // The indexed-file check runs against the revision's api, because the commit's
                    // set of files can differ from the live index. Any null from the block leads
                    // to the same not-indexed error.
                    ToolRunner.runOnRevision(index, revision) { api ->
                        if (api.isIndexedFile(file)) api.getCodeSpanRange(file, startLine, capped) else null
                    } ?: throw ToolResults.errorWithHint(
                        "$file is not an indexed source file at $revision.",
                        "use a path the commit has; find_references and read_code " +
                            "with symbol ids show them.",
                    )
                } else {
                    // The live path checks the index first, so an unknown path gets a path hint,
                    // separate from the read failure below.
                    if (!index.isIndexedFile(file)) {
                        throw ToolResults.errorWithHint(
                            "$file is not an indexed source file.",
                            "use a path exactly as search_code returned it.",
                        )
                    }
                    // A null here means the path is indexed but its text could not be read. The
                    // hint tells the caller to continue without it.
                    index.readSpan(file, startLine, capped)
                        ?: throw ToolResults.errorWithHint(
                            "$file could not be read.",
                            "go on without it and say what you could not check.",
                        )
                }
            }
            // A null means the commit's code has nothing under that id. The hint suggests a
            // line-range read at the same revision.
            id != null && revision != null -> ToolRunner.runOnRevision(index, revision) { api ->
                api.getCodeSpan(id, MAX_SPAN)
            } ?: throw ToolResults.errorWithHint(
                "Nothing at $revision has the symbol_id $id.",
                "the declaration may not exist at that commit: read the file " +
                    "there with file, start_line and end_line.",
            )
            // MAX_SPAN limits how much of a long declaration is returned, and span.truncated
            // reports when it was cut.
            id != null -> index.getCodeSpan(id, MAX_SPAN)
                ?: throw ToolResults.errorWithHint(
                    "Nothing in the index has the id $id.",
                    "ids come from search_code or find_references; search again.",
                )
            else -> throw ToolResults.error("Give id, or file with start_line and end_line.")
        }

        // The header takes a form such as "a/B.kt:10-40 · foo (kotlin)", with the symbol segment
        // left out when the span has none. Numbering starts at span.startLine, so the numbers
        // shown match the file's own lines.
        val text = "${span.file}:${span.startLine}-${span.endLine}${span.symbol?.let { " · $it" } ?: ""} (${span.language})\n" +
            span.text.numberLines(span.startLine)

        return ToolResults.buildResult(
            text,
            summary = "${span.symbol ?: span.file.substringAfterLast('/')} · lines ${span.startLine}-${span.endLine}",
            locations = listOf(CodeLocation(span.file, span.startLine, span.endLine, span.symbol)),
            hint = if (span.truncated) {
                "this was cut at $MAX_SPAN lines. Read on with file=${span.file}, start_line=${span.endLine + 1} only if the answer needs it."
            } else {
                null
            },
        )
    }

    companion object {
        /**
         * The same cap bounds range reads, id reads and the truncation hint. The tool description
         * states 200 in its own text, so that text must change along with this value.
         */
        private const val MAX_SPAN = 200
    }
}
