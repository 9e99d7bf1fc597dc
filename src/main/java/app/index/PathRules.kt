/*
 * Classifies a repository path as test code by its folder names or its file name.
 */
package app.index

/** Rules read from a file's repository path. */
object PathRules {
    private val TEST_DIRS = setOf("test", "tests", "androidTest", "testFixtures", "__tests__", "spec")
    private val TEST_NAME = Regex("""(Test|Tests|Spec|IT|TestCase)\.\w+$|^test_.*\.\w+$|_test\.\w+$|\.(test|spec)\.\w+$""")

    /** True for a file in a test folder or named like a test. */
    fun isTestFile(path: String): Boolean {
        val parts = path.trim('/').split('/')
        // `src/test/A.kt` matches by folder; `ATest.kt` and `a_test.go` match by name.
        return parts.dropLast(1).any { it in TEST_DIRS } || TEST_NAME.containsMatchIn(parts.last())
    }
}
