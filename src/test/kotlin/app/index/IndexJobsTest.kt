/*
 * Exercises opening a small mixed Kotlin and Java folder and the code-reading tools through one
 * shared Console: search_code, read_code, outline_file, find_symbol, list_files and
 * describe_class, plus the index status feed and a restart. The class keeps a single instance, so
 * the folder is opened once at construction and every test queries that index. The restart test
 * swaps the console, so the other tests use whichever console is current when they run. Expected
 * line ranges come from the fixed sources in FILES, and README.md never counts as a source file.
 */
package app.index

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.util.Collections
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Opening and indexing a folder, and the code-reading tools. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IndexJobsTest {
    /**
     * FILES has six entries, but README.md is not source, so the index expects 5 files.
     */
    private val folder = gitFolder(FILES)
    private var console = Console()
    /**
     * The output of the first open is kept here because the restart test checks it after the
     * console may already have been replaced.
     */
    private val firstOpen = console.open(folder)

    @AfterAll
    fun close() = console.close()

    /**
     * Takes the token after the first "symbol_id=" up to whitespace; if the text has no such
     * token, the !! throws and the test fails.
     */
    private fun symbolId(findSymbolText: String) = Regex("symbol_id=(\\S+)").find(findSymbolText)!!.groupValues[1]

    @Test
    fun `a restart reuses the stored index, the folder is a recent project, a file is not a folder`() {
        // A first open of a fresh folder parses every file, so all 5 are read again.
        assertTrue(firstOpen.any { it.startsWith("event: index done 5 files, 5 read again") }, firstOpen.joinToString("\n"))
        // The claim file sits next to the index file and exists only while a console holds the
        // folder.
        val claim = console.main.manager.indexFile(folder).resolveSibling("holder.properties")
        assertTrue(claim.exists())
        console.close()
        assertFalse(claim.exists())
        // The field is reassigned here, and the new console is the one that @AfterAll closes.
        console = Console()
        val reopen = console.open(folder)
        val passes = reopen.filter { it.startsWith("event: index done") }
        // Every pass after the restart must reuse the stored index, so each "index done" line ends
        // in 0 read again.
        assertTrue(passes.isNotEmpty() && passes.all { it.endsWith(" 0 read again.") }, reopen.joinToString("\n"))
        val project = console.json("listProjects {}").toList().single { it.get("path").asString() == folder.toString() }
        assertEquals(5, project.get("files").asInt())
        val file = folder.resolve("README.md")
        // A file given as the root is refused with the exact error text.
        assertEquals("Error: Not a folder: $file", console.run("""fetchGraph {"root":"$file","verbose":true}"""))
    }

    @Test
    fun `the status goes indexing then ready with counts`() {
        // Indexing may still be running, so the status is polled until it reads ready.
        eventually("the status is ready") { console.json("getIndexStatus {}").get("status").asString() == "ready" }
        val ready = console.json("getIndexStatus {}")
        assertEquals(5, ready.get("stats").get("files").asInt())
        assertEquals(SYMBOLS, ready.get("stats").get("symbols").asInt())

        // The collector runs on a Dispatchers.Default thread while this thread reads the list, so
        // the list is synchronized.
        val seen = Collections.synchronizedList(mutableListOf<String>())
        runBlocking {
            val watch = launch(Dispatchers.Default) { console.main.manager.observeIndexStatus().collect { seen += it.status } }
            // Waiting for the first emitted status ensures the collector is subscribed before the
            // refresh starts, so the indexing transition cannot be missed.
            while (seen.isEmpty()) delay(5)
            console.run("""fetchGraph {"refresh":true,"wait":true}""")
            // seen is non-empty here, so last() cannot throw; after 5000 ms without ready,
            // withTimeout fails the test.
            withTimeout(5000) { while (seen.last() != "ready") delay(5) }
            watch.cancel()
        }
        // The first value is the state at subscription, already ready, and the refresh must add
        // indexing after it.
        assertEquals("ready", seen.first())
        assertTrue("indexing" in seen, seen.toString())
    }

    @Test
    fun `search_code finds by name and by split words, and needs a query`() {
        val hits = console.run("""search_code {"query":"order total"}""")
        assertTrue(hits.lines()[2].startsWith("1. src/main/kotlin/shop/Order.kt:10-12 · Order.orderTotal (method, kotlin)"), hits)
        assertContains(hits, "10 |     fun orderTotal(): Int {")
        // Invoice.java matches through its snake_case order_total method.
        assertContains(hits, "src/main/java/billing/Invoice.java:")
        assertTrue(console.run("""search_code {"query":"Ledger"}""").lines()[2].contains("billing/Ledger.java:3-244 · Ledger (class, java)"))
        assertContains(console.run("search_code {}"), "Error: query is required.")
    }

    @Test
    fun `read_code reads a symbol by id and at most 200 lines of a file, and refuses an unknown file`() {
        val id = symbolId(console.run("""find_symbol {"name":"Order.orderTotal"}"""))
        val span = console.run("""read_code {"id":"$id"}""").lines()
        assertEquals("src/main/kotlin/shop/Order.kt:10-12 · Order.orderTotal (kotlin)", span[0])
        assertEquals("11 |         return lines.sum()", span[2])
        val long = console.run("""read_code {"file":"src/main/java/billing/Ledger.java","start_line":1,"end_line":300}""")
        assertTrue(long.startsWith("src/main/java/billing/Ledger.java:1-200 (java)"), long.take(80))
        assertContains(long, "200 |     public int entry50(int x) {")
        assertFalse(long.contains("201 |"))
        val ledger = console.run("""read_code {"id":"${symbolId(console.run("""find_symbol {"name":"Ledger","kind":"type"}"""))}"}""")
        assertTrue(ledger.startsWith("src/main/java/billing/Ledger.java:3-202 · Ledger (java)"), ledger.take(80))
        assertContains(ledger, "this was cut at 200 lines. Read on with file=src/main/java/billing/Ledger.java, start_line=203")
        assertContains(console.run("""read_code {"file":"nope.kt","start_line":1,"end_line":3}"""), "Error: nope.kt is not an indexed source file.")
        assertContains(console.run("""read_code {"id":"nope"}"""), "Error: Nothing in the index has the id nope.")
    }

    @Test
    fun `read_code reads the span of a search hit's own id`() {
        val hits = console.run("""search_code {"query":"order total"}""")
        // A search hit's own id has the form path:start-end; this pattern picks out the
        // OrderService chunk.
        val chunk = Regex("""id=(src/main/kotlin/shop/OrderService\.kt:\d+-\d+) """).find(hits)!!.groupValues[1]
        val span = console.run("""read_code {"id":"$chunk"}""")
        assertTrue(span.startsWith("src/main/kotlin/shop/OrderService.kt:"), span)
        assertContains(span, "9 |         return order.orderTotal()")
    }

    @Test
    fun `outline_file lists declarations in source order, and refuses an unknown file`() {
        val text = console.run("""outline_file {"file":"src/main/kotlin/shop/OrderService.kt"}""").lines()
        // The first line is a generated summary, so the outline is checked from the second line
        // on.
        assertTrue(text[0].startsWith("What it is for (written by a model from its outline): "), text[0])
        val outline = text.drop(1)
        assertEquals("src/main/kotlin/shop/OrderService.kt declares 4:", outline[0])
        assertEquals(listOf("class OrderService", "method OrderService.place", "method OrderService.bill", "function Invoice"),
            outline.drop(1).map { it.removePrefix("- ").substringBefore(" · ") })
        assertContains(outline[2], "OrderService.kt:6-10 · symbol_id=")
        assertContains(outline[2], "`fun place(price: Int): Int`")
        assertContains(console.run("""outline_file {"file":"x.kt"}"""), "Error: x.kt is not an indexed source file.")
    }

    @Test
    fun `find_symbol narrows by owner and by kind, and says when nothing matches`() {
        // The owner prefix narrows the search to the Kotlin Order, so Java's billing.Order with
        // count() cannot match.
        val owned = console.run("""find_symbol {"name":"Order.orderTotal"}""")
        assertTrue(owned.startsWith("1 declaration matching"), owned)
        assertContains(owned, "method Order.orderTotal · src/main/kotlin/shop/Order.kt:10-12")
        // kind type keeps the Java class and drops the Kotlin function of the same name.
        val types = console.run("""find_symbol {"name":"Invoice","kind":"type"}""")
        assertContains(types, "class Invoice · src/main/java/billing/Invoice.java:3-17")
        assertFalse(types.contains("function Invoice"))
        val any = console.run("""find_symbol {"name":"Invoice"}""").lines()
        assertTrue(any[1].startsWith("- class Invoice"), any.toString())
        assertTrue(any.any { it.startsWith("- function Invoice · src/main/kotlin/shop/OrderService.kt:15-15") })
        assertContains(console.run("""find_symbol {"name":"zzzz"}"""), "Nothing declared in this folder has a name matching \"zzzz\".")
    }

    @Test
    fun `list_files lists subdirectories with file counts, and refuses an unknown directory`() {
        val listing = console.run("""list_files {"path":"/src/main/"}""").lines()
        // Leading and trailing slashes are ignored; java holds Invoice, Order and Ledger (3 files)
        // and kotlin holds Order and OrderService (2 files).
        assertEquals(listOf("src/main: 2 directories, 0 files.", "- src/main/java/ (3 files)", "- src/main/kotlin/ (2 files)"), listing.take(3))
        // An empty path lists the folder's root.
        assertContains(console.run("""list_files {"path":""}"""), "- README.md (not source)")
        assertContains(console.run("""list_files {"path":"nope"}"""), "Error: There is no directory \"nope\" in the folder.")
    }

    @Test
    fun `describe_class shows members and uses from outside, and refuses a shared name and a non-class`() {
        val described = console.run("""describe_class {"name":"Invoice"}""")
        assertTrue(described.startsWith("class Invoice · src/main/java/billing/Invoice.java:3-17"), described)
        assertContains(described, "Members (4):")
        assertContains(described, "- method Invoice.of · src/main/java/billing/Invoice.java:10-12")
        assertContains(described, "- OrderService.bill() constructs it at src/main/kotlin/shop/OrderService.kt:12")
        assertContains(described, "\n- Invoice() calls of at src/main/kotlin/shop/OrderService.kt:15")
        val service = console.run("""describe_class {"name":"OrderService"}""")
        // bill is an entry point because nothing in OrderService calls it, while place is called
        // by bill.
        assertContains(service, "`fun bill(): Invoice` · entry point (nothing inside the class calls it)")
        assertContains(service, "- Order: addLine(), orderTotal() (2 calls, first at src/main/kotlin/shop/OrderService.kt:8)")
        // The Kotlin shop.Order and the Java billing.Order share the name, so a lookup by name is
        // ambiguous.
        assertContains(console.run("""describe_class {"name":"Order"}"""), "Error: 2 classes are named Order: ")
        val method = symbolId(console.run("""find_symbol {"name":"OrderService.place"}"""))
        // A method's symbol_id is refused, because describe_class takes only classes.
        assertContains(console.run("""describe_class {"symbol_id":"$method"}"""), "Error: $method is not a class in the index.")
    }

    companion object {
        /**
         * The symbol count expected across the five source files once indexing is ready.
         */
        const val SYMBOLS = 76

        /**
         * Each source ends with one newline after trimIndent; Ledger is generated at 244 lines, so
         * it goes past the 200-line read cap.
         */
        val FILES = mapOf(
            "src/main/kotlin/shop/Order.kt" to """
                package shop

                class Order(val id: Int) {
                    private val lines = mutableListOf<Int>()

                    fun addLine(price: Int) {
                        lines.add(price)
                    }

                    fun orderTotal(): Int {
                        return lines.sum()
                    }
                }
            """.trimIndent() + "\n",
            "src/main/kotlin/shop/OrderService.kt" to """
                package shop

                import billing.Invoice

                class OrderService {
                    fun place(price: Int): Int {
                        val order = Order(1)
                        order.addLine(price)
                        return order.orderTotal()
                    }

                    fun bill(): Invoice = Invoice(place(2))
                }

                fun Invoice(total: Int): Invoice = Invoice.of(total)
            """.trimIndent() + "\n",
            "src/main/java/billing/Invoice.java" to """
                package billing;

                public class Invoice {
                    private final int total;

                    public Invoice(int total) {
                        this.total = total;
                    }

                    public static Invoice of(int total) {
                        return new Invoice(total);
                    }

                    public int order_total() {
                        return total;
                    }
                }
            """.trimIndent() + "\n",
            "src/main/java/billing/Order.java" to "package billing;\n\npublic class Order {\n    public int count() {\n        return 1;\n    }\n}\n",
            "src/main/java/billing/Ledger.java" to "package billing;\n\npublic class Ledger {\n" +
                (1..60).joinToString("") { "    public int entry$it(int x) {\n        return x + $it;\n    }\n\n" } + "}\n",
            "README.md" to "# Shop\n",
        )
    }
}
