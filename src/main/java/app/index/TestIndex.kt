/*
 * Reads an indexed test file from disk and matches its text against the index's non-constructor
 * callables. Annotated callables are the tests, and names are used only when none is annotated.
 * The result is null for unindexed, non-test or unreadable files and when nothing qualifies.
 */
package app.index

import com.altatix.testindexer.IndexedTest
import com.altatix.testindexer.IndexedTests
import java.nio.file.Files
import java.nio.file.Path

/** Finds the tests an indexed test file declares: callables marked @Test, or named test... when none is marked. */
class TestIndex(private val graph: GraphStore, private val rootDir: Path) {

    fun load(path: String): IndexedTests? {
        // Leading and trailing slashes are dropped, so "/src/FooTest.kt" matches the index path
        // "src/FooTest.kt".
        val file = path.trim('/')
        if (!graph.hasFile(file) || !PathRules.isTestFile(file)) return null
        val lines = runCatching { Files.readAllLines(rootDir.resolve(file)) }.getOrNull() ?: return null
        val callables = graph.getSymbolsInFile(file).filter { it.callable && it.kind != "constructor" }
        // The annotations of a callable are the lines between the previous declaration and its start.
        val marked = callables.filter { s ->
            val from = callables.filter { it.startLine < s.startLine }.maxOfOrNull { it.startLine } ?: 0
            (from until s.startLine).any { i -> lines.getOrNull(i)?.let { TEST_MARK.containsMatchIn(it) } == true } ||
                lines.getOrNull(s.startLine - 1)?.let { TEST_MARK.containsMatchIn(it) } == true
        }
        val (framework, tests) = when {
            // Any line mentioning kotlin.test labels the whole file kotlin-test; other annotated
            // files are reported as junit.
            marked.isNotEmpty() -> (if (lines.any { "kotlin.test" in it }) "kotlin-test" else "junit") to marked
            else -> "name" to callables.filter { it.name.startsWith("test") || it.name.startsWith("`") }
        }
        if (tests.isEmpty()) return null
        return IndexedTests(file, framework, tests.map { IndexedTest(it.name, it.owner, it.startLine) })
    }

    private companion object {
        val TEST_MARK = Regex("""@(Test|ParameterizedTest|RepeatedTest|TestFactory)\b""")
    }
}
