package app.index

import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertTrue

class MainTest {
    @Test
    fun `opens a Git folder, reports it ready and lists its top level`() {
        val data = Files.createTempDirectory("index-data")
        System.setProperty("app.index.dataDir", data.toString())
        val folder = gitFolder(mapOf("src/shop/Order.kt" to "package shop\n\nclass Order {\n    fun total(): Int = 1\n}\n", "README.md" to "# Shop\n"))
        val printed = mutableListOf<String>()
        Main { printed += it }.use { main ->
            runBlocking {
                main.open(folder)
                main.handle("""list_files {"path":""}""")
            }
        }
        assertTrue(printed.any { it.contains("\"status\":\"ready\"") }, printed.joinToString("\n"))
        val listing = printed.single { it.startsWith("Top level") }
        assertContains(listing, "- src/ (1 file)")
        assertContains(listing, "- README.md (not source)")
    }

    companion object {
        /** A Git repository in a temporary folder holding [files], committed once. */
        fun gitFolder(files: Map<String, String>): Path {
            val folder = Files.createTempDirectory("folder").toRealPath()
            for ((path, text) in files) {
                folder.resolve(path).also { it.parent.createDirectories() }.writeText(text)
            }
            for (command in listOf(listOf("init", "-q"), listOf("add", "-A"), listOf("-c", "user.email=t@t", "-c", "user.name=t", "commit", "-qm", "first"))) {
                ProcessBuilder(listOf("git") + command).directory(folder.toFile()).inheritIO().start().waitFor()
            }
            return folder
        }
    }
}
