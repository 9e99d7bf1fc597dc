// Stand-in for the outside com.altatix.testindexer data: the tests declared in one file.
package com.altatix.testindexer

/** The tests of [path]; [framework] names what marks them ("junit", "kotlin-test", "name"). */
data class IndexedTests(val path: String, val framework: String, val tests: List<IndexedTest>)

/** One test: its name, the line it starts at and its owner ("" at top level). */
data class IndexedTest(val name: String, val owner: String, val line: Int)
