package com.altatix.workspace

import app.index.IndexClient
import app.index.PathRules

/**
 * Tests that exercise a symbol, found two ways: test files named after it, and other test
 * files that mention it as a whole word.
 */
class TestFinder(private val workspace: IndexClient) {
    /** A test file that mentions a name, with the matching lines and their indices. */
    data class Hit(val file: String, val lines: List<IndexedValue<String>>)

    /** Outcome for one name: its likely test files, usage hits in test source, and how many test files were searched. */
    data class Found(
        val named: List<String>,
        val mentioning: List<Hit>,
        val searched: Int,
    ) {
        val empty: Boolean get() = named.isEmpty() && mentioning.isEmpty()
    }

    /** [search] for a single [name]. */
    fun find(name: String, cap: Int = 12, hitsPerFile: Int = 4): Found = search(listOf(name), cap, hitsPerFile).getValue(name)

    /**
     * Batch form of [find]: one pass over the test files serves every name, with at most [cap]
     * results per name and [hitsPerFile] matching lines per file.
     */
    fun search(names: Collection<String>, cap: Int, hitsPerFile: Int): Map<String, Found> {
        val files = workspace.getTree().files
        val tests = files.filter { PathRules.isTestFile(it) }
        // The name is escaped so regex symbols in it match literally, and \b requires it to stand
        // as a whole word.
        val patterns = names.associateWith { Regex("""\b${Regex.escape(it)}\b""") }
        val named =
            names.associateWith { name ->
                val key = name.lowercase()
                tests.filter { path ->
                    val base = path.substringAfterLast('/').lowercase()
                    // With the name "Parser", this matches "parsertest.kt", "parser_test.go" and
                    // "test_parser.py", and also any file starting with "parser".
                    base.startsWith(key) || base.startsWith("test_$key") || base.contains("${key}test") || base.contains("${key}_test")
                }
            }
        val mentions = names.associateWith { mutableListOf<Hit>() }
        for (path in tests) {
            // Scanning stops once every name has reached its cap.
            if (mentions.values.all { it.size >= cap }) break
            // The file is read lazily, so it is never read if every name skips it.
            val lines by lazy { readLines(path) }
            for (name in names) {
                val hits = mentions.getValue(name)
                // Files already matched by name are left out here, so a file never shows up in
                // both lists.
                if (hits.size >= cap || path in named.getValue(name)) continue
                val lineHits = lines.withIndex().filter { patterns.getValue(name).containsMatchIn(it.value) }.take(hitsPerFile)
                if (lineHits.isNotEmpty()) {
                    hits += Hit(path, lineHits)
                }
            }
        }
        // The searched count is always the number of test files, even when the loop stopped early.
        return names.associateWith { name -> Found(named.getValue(name).take(cap), mentions.getValue(name), tests.size) }
    }

    /**
     * A file that cannot be read gives no lines and so no hits.
     */
    private fun readLines(path: String): List<String> =
        runCatching { String(workspace.readFileBytes(path), Charsets.UTF_8).lines() }.getOrDefault(emptyList())
}
