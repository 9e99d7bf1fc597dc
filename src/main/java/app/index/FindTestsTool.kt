/*
 * Answers find_tests by choosing a search name, either the name argument or the path's file name
 * without directory and extension. It then runs the blocking TestFinder.find off the caller's
 * thread and prints two sections: test files named after the name, and files that mention it
 * together with the lines that do. Names shorter than 3 characters are rejected before any search.
 * A search with no hits still reports how many test files were searched, so the caller knows how
 * wide the look was.
 */
package app.index

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.TestFinder
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * find_tests: test files named after a file or name, and test files that
 * mention it. The answer is a guess, so it says how much it looked at.
 */
class FindTestsTool(
    private val finder: TestFinder,
) : ToolBase() {
    override val name: String = "find_tests"

    override val title = "Finding the tests"

    override val description = "Find the tests that exercise a changed file or a class/function " +
        "name: test files named after it, and test files that mention the name, with the lines " +
        "that mention it. Use it before saying a test is missing."

    private val schema = JsonObjectSchema.builder()
        .addStringProperty("path", "A changed file, as the diff shows it.")
        .addStringProperty(
            "name",
            "A class or function name to look for in tests. Leave out to use the " +
                "file's name.",
        )
        .build()

    override val toolSpecification: JsonObjectSchema get() = schema

    override suspend fun execute(args: JsonNode): ToolResult {
        // The name argument wins over path. For path "src/app/Parser.kt" the name is "Parser". For
        // "web/foo.test.ts" it is "foo", because everything from the first dot is dropped.
        val name = stringArg(args, "name")
            ?: stringArg(args, "path")?.substringAfterLast('/')?.substringBefore('.')
            ?: throw ToolResults.errorWithHint(
                "Give a path or a name.",
                "call find_tests with the changed file's path.",
            )
        // The check sees the trimmed or derived name, so path "lib/ab.kt" gives "ab" and is
        // rejected here.
        if (name.length < 3) {
            throw ToolResults.errorWithHint(
                "\"$name\" is too short to search for.",
                "give the class or function name.",
            )
        }

        // runInterruptible runs the search on the IO dispatcher and interrupts that thread if the
        // calling coroutine is cancelled.
        val found = runInterruptible(Dispatchers.IO) { finder.find(name) }
        if (found.empty) {
            return ToolResults.buildResult(
                "No test file is named after $name or mentions it " +
                    "(${found.searched} test files searched).",
                "No tests for $name",
                hint = "the change's behavior may be untested; say so, and name the " +
                    "case a test should cover.",
            )
        }

        val text = buildString {
            if (found.named.isNotEmpty()) {
                appendLine("Test files named after $name:")
                found.named.forEach { appendLine("- $it") }
            }
            if (found.mentioning.isNotEmpty()) {
                appendLine("Test files that mention $name:")
                found.mentioning.forEach { hit ->
                    appendLine("- ${hit.file}")
                    hit.lines.forEach {
                        // Each zero-based index is shifted by one, so the printed line number and
                        // the one given to clipLine match what an editor shows.
                        appendLine("    ${it.index + 1}: " +
                            clipLine(it.value.trim(), hit.file, it.index + 1))
                    }
                }
            }
        }
        return ToolResults.buildResult(
            text,
            "${found.named.size + found.mentioning.size} test files for $name",
            hint = "read the test that matters with read_code before judging its coverage.",
        )
    }

    /** A line too long to show is replaced by a pointer to where it can be read. */
    private fun clipLine(line: String, file: String, lineNumber: Int): String {
        // A line of exactly 4000 characters is still shown. A line of 4001 characters becomes the
        // pointer text instead.
        if (line.length <= 4000) return line
        return "(one line of ${line.length} characters; read $file line $lineNumber to see it)"
    }

    /**
     * A missing key, a JSON null, or a value that is blank after trimming all give null. So a
     * whitespace-only name falls back to the path.
     */
    private fun stringArg(args: JsonNode, key: String): String? {
        val node = args.get(key)
        if (node == null || node.isNull()) return null
        return node.asString().trim().takeIf { it.isNotBlank() }
    }

    companion object
}
