/*
 * Builds a small Git folder from FILES and opens one Console on it. Each test drives that Console
 * with text commands: run returns the reply as text and json parses it. PER_CLASS makes one
 * instance serve all tests, so they share the folder and console, and the non-static @AfterAll can
 * close the console at the end. The compiler test builds its SCIP index in memory with the
 * protobuf helpers in the companion.
 */
package app.index

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import kotlin.io.path.writeBytes
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** find_tests, loadTests, findOrigins and compiler index runs. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TestsOriginsJobsTest {
    /**
     * Built once per class because of PER_CLASS, so every test reads the same three files from
     * FILES.
     */
    private val folder = gitFolder(FILES)
    private val console = Console().also { it.open(folder) }

    @AfterAll
    fun close() = console.close()

    @Test
    fun `find_tests names the test file named after a class and the one mentioning it, and refuses a short name`() {
        val found = console.run("""find_tests {"path":"$LOADER"}""")
        assertContains(found, "Test files named after OrderLoader:\n- src/test/kotlin/shop/OrderLoaderTest.kt")
        assertContains(found, "Test files that mention OrderLoader:\n- src/test/kotlin/shop/ImportTest.kt\n    8: val loader = OrderLoader {}")
        // OrderLoaderTest.kt also mentions OrderLoader, so this checks that it appears only in the
        // "named after" list and is not repeated after "mention".
        assertFalse(found.substringAfter("mention").contains("OrderLoaderTest.kt"), found)
        // The count of 2 matches the two test files in FILES.
        assertContains(console.run("""find_tests {"name":"Nowhere"}"""), "No test file is named after Nowhere or mentions it (2 test files searched).")
        assertContains(console.run("""find_tests {"name":"io"}"""), "Error: \"io\" is too short to search for.")
    }

    @Test
    fun `loadTests lists a test file's tests and findOrigins finds the code writing a log line`() {
        val tests = console.json("""loadTests {"filePath":"src/test/kotlin/shop/OrderLoaderTest.kt"}""")
        assertEquals(listOf("loadsOrders" to 8, "logs the count" to 13), tests.get("tests").toList().map { it.get("name").asString() to it.get("line").asInt() })
        assertEquals("null", console.run("""loadTests {"filePath":"$LOADER"}"""))
        val origin = console.json("""findOrigins {"query":{"text":"Loaded 12 orders"}}""").single()
        assertEquals(listOf(LOADER, "5", "OrderLoader.load"), listOf(origin.get("path").asString(), origin.get("line").asString(), origin.get("symbol").asString()))
        assertEquals(0, console.json("""findOrigins {"query":{"text":"nothing like it"}}""").size())
    }

    @Test
    fun `a compiler index is folded in and reaches trace targets, a refreshed file goes stale, and a missing index file is an error`() {
        val index = Files.createTempFile("index", ".scip")
        index.writeBytes(scip("scip-kotlin", LOADER, "scip-kotlin maven shop 1.0 shop/OrderLoader#load()." to 3))
        val run = console.json("""findCompilerRun {"indexerName":"kotlin","paths":{"$index":"$folder"},"options":{}}""")
        assertEquals(listOf("kotlin", "scip-kotlin", "1", "1"), listOf("indexer", "tool", "files", "linked").map { run.get(it).asString() })
        assertEquals(listOf("kotlin"), console.json("listCompilerRuns {}").toList().map { it.get("indexer").asString() })
        val query = """findTraceTargets {"query":{"text":"load","owners":["OrderLoader"]},"files":[]}"""
        val target = console.json(query).single()
        assertEquals(listOf(LOADER, "4", "true"), listOf("path", "startLine", "compiler").map { target.get(it).asString() })
        // After LOADER is refreshed, the run counts as stale and its target is no longer marked as
        // from the compiler.
        assertEquals("done", console.run("""refreshFile {"path":"$LOADER"}"""))
        assertEquals(1, console.json("listCompilerRuns {}").single().get("stale").asInt())
        assertFalse(console.json(query).single().get("compiler").asBoolean())
        // An index path that does not exist gives an error naming both the path and the folder.
        assertContains(console.run("""findCompilerRun {"indexerName":"x","paths":{"$folder/none.scip":"$folder"},"options":{}}"""),
            "Error: No compiler index file at $folder/none.scip or $folder.")
    }

    companion object {
        const val LOADER = "src/main/kotlin/shop/OrderLoader.kt"

        /**
         * Protobuf varint: 7 bits per byte, low bits first, with the high bit set on every byte
         * but the last. For example, 300 writes 0xAC (44 or 0x80), then 2.
         */
        private fun ByteArrayOutputStream.varint(value: Long) {
            var v = value
            while (v >= 0x80) { write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }
            write(v.toInt())
        }

        /**
         * The tag is the field number shifted left by 3 with wire type 2 (length-delimited),
         * followed by the length and the bytes. Field 1 gives the tag byte 0x0A.
         */
        private fun field(number: Int, bytes: ByteArray): ByteArray =
            ByteArrayOutputStream().apply { varint((number shl 3 or 2).toLong()); varint(bytes.size.toLong()); write(bytes) }.toByteArray()

        /**
         * Writes each value as a varint, back to back, with no tag or length.
         */
        private fun varints(vararg values: Long): ByteArray = ByteArrayOutputStream().apply { values.forEach { varint(it) } }.toByteArray()

        /** A SCIP index (protobuf) of one document whose [definitions] are (symbol, 0-based line). */
        fun scip(tool: String, path: String, vararg definitions: Pair<String, Int>): ByteArray =
            field(1, field(2, field(1, tool.toByteArray()))) + field(2, field(1, path.toByteArray()) + definitions.map { (symbol, line) ->
                field(2, field(1, varints(line.toLong(), 4, 8)) + field(2, symbol.toByteArray()) + varints(24, 1))
            }.fold(ByteArray(0)) { all, one -> all + one })

        /**
         * Each text ends in a newline after trimIndent. The line numbers asserted above depend on
         * this exact layout, so adding or removing a line here changes them.
         */
        val FILES = mapOf(
            LOADER to """
                package shop

                class OrderLoader(private val log: (String) -> Unit) {
                    fun load(count: Int): Int {
                        log(String.format("Loaded %d orders", count))
                        return count
                    }
                }
            """.trimIndent() + "\n",
            "src/test/kotlin/shop/OrderLoaderTest.kt" to """
                package shop

                import kotlin.test.Test
                import kotlin.test.assertEquals

                class OrderLoaderTest {
                    @Test
                    fun loadsOrders() {
                        assertEquals(3, OrderLoader {}.load(3))
                    }

                    @Test
                    fun `logs the count`() {
                        OrderLoader { println(it) }.load(1)
                    }
                }
            """.trimIndent() + "\n",
            "src/test/kotlin/shop/ImportTest.kt" to """
                package shop

                import org.junit.jupiter.api.Test

                class ImportTest {
                    @Test
                    fun importsAll() {
                        val loader = OrderLoader {}
                        loader.load(0)
                    }
                }
            """.trimIndent() + "\n",
        )
    }
}
