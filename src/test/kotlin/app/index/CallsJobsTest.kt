package app.index

import com.altatix.client.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import tools.jackson.databind.JsonNode
import kotlin.io.path.appendText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** find_references and the UI's code-structure calls. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CallsJobsTest {
    /**
     * Created once for the whole class because of the PER_CLASS lifecycle; every path in the id
     * constants below is relative to this folder.
     */
    private val folder = gitFolder(FILES)
    /**
     * Opened in the initializer, so by the first test the index is built and, with the default
     * awaitWatch, the file watch has been waited for up to 10 s.
     */
    private val console = Console().also { it.open(folder) }

    @AfterAll
    fun close() = console.close()

    /**
     * Reads [field] from each element of a JSON array as a string, keeping array order; with the
     * default field it turns a list of nodes into their ids.
     */
    private fun ids(nodes: JsonNode, field: String = "id"): List<String> = nodes.toList().map { it.get(field).asString() }

    @Test
    fun `find_references lists call sites with result use, loop and branch flags and caller chains`() {
        val callers = console.run("""find_references {"symbol_id":"PriceCalculator.price","direction":"callers"}""")
        assertContains(callers, "Call sites (3):")
        assertContains(callers, "$CART:7 · result unused, inside a loop,")
        assertContains(callers, "$CART:13 · result stored in stored,")
        assertContains(callers, "$CART:19 · result unused, inside a branch,")
        assertContains(callers, "    13 | val stored = calc.price(item)")
        assertContains(callers, "- Checkout.start() → Checkout.process() → Cart.first() → PriceCalculator.price()")
        val byLine = console.run("""find_references {"symbol_id":"$CART:14","direction":"callers"}""")
        assertContains(byLine, "How Cart.first() is used")
        assertContains(byLine, "src/main/java/shop/Receipt.java:5 · result returned")
        // The full symbol id, path#Owner.name(parameter count), gives output identical to the
        // qualified name.
        assertEquals(callers, console.run("""find_references {"symbol_id":"$PRICE","direction":"callers"}"""))
        // Cart is a class, not a function, so it is refused like an unknown name.
        assertContains(console.run("""find_references {"symbol_id":"Cart","direction":"callers"}"""), "Error: The index has no function for \"Cart\".")
    }

    @Test
    fun `find_references callees with where they are called and why they match`() {
        val callees = console.run("""find_references {"symbol_id":"Cart.first","direction":"callees"}""")
        assertContains(callees, "Cart.first() calls (1)")
        assertContains(callees, "- PriceCalculator.price() · src/main/kotlin/shop/PriceCalculator.kt:4-6 · symbol_id=$PRICE · called at $CART:13 · ")
        // price only multiplies its argument, so it has no linked callees.
        assertContains(console.run("""find_references {"symbol_id":"PriceCalculator.price","direction":"callees"}"""), "PriceCalculator.price() calls nothing the index could link")
        assertContains(console.run("""find_references {"symbol_id":"Nope.x","direction":"callees"}"""), "Error: The index has no function for \"Nope.x\".")
    }

    /**
     * Uses its own Console and folder so the two-package fixture leaves the shared index alone;
     * use closes the Console when the block ends.
     */
    @Test
    fun `an import alias names its type only in the file that declares it`() = Console().use { other ->
        other.open(gitFolder(mapOf("p/Foo.kt" to "package p\n\nobject Foo {\n    fun go() = 1\n}\n",
            "p/Bar.kt" to "package p\n\nobject Bar {\n    fun go() = 2\n}\n\nfun useBar() = Bar.go()\n",
            "q/Other.kt" to "package q\n\nimport p.Foo as Bar\n\nfun useAlias() = Bar.go()\n")))
        assertContains(other.run("""find_references {"symbol_id":"useBar","direction":"callees"}"""), "symbol_id=p/Bar.kt#Bar.go(0)")
        // In q/Other.kt, Bar is the import alias for p.Foo. The same Bar.go() text that resolves
        // to Bar.go in p/Bar.kt must resolve to Foo.go here. The (0) is go's parameter count.
        assertContains(other.run("""find_references {"symbol_id":"useAlias","direction":"callees"}"""), "symbol_id=p/Foo.kt#Foo.go(0)")
    }

    @Test
    fun `graph views and GraphQueries answer from the folder's call graph`() {
        val graph = console.json("getGraph {}")
        // The graph is keyed by the folder's real path, which gitFolder already returns.
        assertEquals(folder.toString(), graph.get("root").asString())
        val summary = console.json("getGraphSummary {}")
        assertEquals(graph.get("nodes").size(), summary.get("nodes").asInt())
        // The six fixture files are Batch, PriceCalculator, Cart, Checkout, Receipt and Printer.
        assertEquals(6, summary.get("files").asInt())
        assertEquals("Cart", console.json("""findNode {"id":"$FIRST"}""").get("owner").asString())
        assertEquals(setOf(RECEIPT_PRINT, PROCESS), ids(console.json("""getEdges {"nodeId":"$FIRST","outgoing":false}"""), "from").toSet())
        // Cart.kt declares three functions: sumAll, first and check.
        assertEquals(3, console.json("getFunctionCounts {}").get("functionCountsByFile").get(CART).asInt())
        // The request carries both an empty query and q set to first, and only first comes back.
        assertEquals(listOf(FIRST), ids(console.json("""searchFunctions {"query":"","q":"first","limit":10}""").get("functions")))
        // Ids the index does not know, such as nope, are left out rather than failing the call.
        assertEquals(listOf(FIRST), ids(console.json("""resolveNodes {"ids":["$FIRST","nope"]}""")))
        val around = console.json("""around {"id":"$FIRST"}""")
        // nodes holds first's neighbours but not first itself: its callee price and its two
        // callers.
        assertEquals(setOf(PRICE, RECEIPT_PRINT, PROCESS), ids(around.get("nodes")).toSet())
        assertEquals(setOf(RECEIPT_PRINT, PROCESS), ids(around.get("caller"), "from").toSet())
        assertEquals(setOf(PRICE), ids(around.get("callee"), "to").toSet())
        // From process the subgraph reaches its caller start and its callees first and price. It
        // does not reach Receipt.print, which calls first without lying on a path through process.
        val subgraph = console.json("""subgraph {"id":"$PROCESS","depth":10}""")
        assertEquals(setOf(PROCESS, FIRST, PRICE, START), ids(subgraph.get("nodes")).toSet())
        // Three hops lead from start to price (start → process → first → price); containsAll
        // allows other nodes at this depth as well.
        assertTrue(ids(console.json("""subgraph {"id":"$START","depth":3}""").get("nodes")).containsAll(listOf(START, PROCESS, FIRST, PRICE)))
    }

    @Test
    fun `code spans, trace tokens, symbol resolution and the findSymbols variants`() {
        val span = console.json("""getCodeSpan {"queryOrId":"Cart.first","context":20}""")
        assertEquals(listOf(12, 15), listOf(span.get("startLine").asInt(), span.get("endLine").asInt()))
        // A qualified name and the full id yield the same span.
        assertEquals(span, console.json("""getCodeSpan {"queryOrId":"$FIRST","context":20}"""))
        assertEquals("    fun first(item: Int): Int {\n        val stored = calc.price(item)",
            console.json("""getCodeSpanRange {"filePath":"$CART","startLine":12,"endLine":13}""").get("text").asString())
        // A query with a qualifier is keyed as qualifier.text, and one without by its text alone;
        // zzz matches nothing and gets no key.
        val traced = console.json("""traceTokens {"queries":[{"text":"first","qualifier":"Cart"},{"text":"price"},{"text":"zzz"}],"files":[]}""")
        assertEquals(setOf("Cart.first", "price"), traced.propertyNames().toSet())
        assertEquals("PriceCalculator.price", traced.get("price").get("targets").single().get("qualified").asString())
        assertEquals(listOf(12), console.json("""findTraceTargets {"query":{"text":"first","owners":["Cart"]},"files":[]}""").toList().map { it.get("startLine").asInt() })
        // Unresolved references such as nope are left out of the map.
        val resolved = console.json("""resolveSymbols {"references":["Cart.first","price","nope"],"indexedFiles":[]}""")
        assertEquals(mapOf("Cart.first" to FIRST, "price" to PRICE), resolved.properties().associate { it.key to it.value.get("id").asString() })
        // Both Receipt.java and Printer.java declare print; the indexedFiles hint picks the one in
        // the named file.
        for (file in listOf("src/main/java/shop/Receipt.java", "src/main/java/shop/Printer.java")) {
            assertEquals(file, console.json("""resolveSymbols {"references":["print"],"indexedFiles":["$file"]}""").get("print").get("file").asString())
        }
        assertEquals(listOf(FIRST), ids(console.json("""findSymbols {"query":"first","limit":5}""")))
        assertEquals(listOf(FIRST), ids(console.json("""findSymbolsInOwner {"name":"first","ownerLeafPrefix":"Ca"}""")))
        // Members come back in declaration order, even though x.kt is not one of the fixture
        // files.
        assertEquals(listOf("sumAll", "first", "check"), ids(console.json("""findSymbolsByOwner {"name":"Cart","path":"x.kt","limit":10}"""), "name"))
        assertEquals(listOf(FIRST), ids(console.json("""findSymbolsAt {"name":"first","path":"x.kt","limit":5}""")))
        // since keeps the event lines that run would drop; the definitions arrive as the last
        // printed line.
        val opened = console.since { console.run("""findDefinitions {"name":"$CART"}""") }
        assertContains(opened, "event: opened $CART")
        // The class comes first, then its members in declaration order.
        assertEquals(listOf("Cart", "sumAll", "first", "check"), ids(Json.mapper.readTree(opened.last()), "name"))
    }

    @Test
    fun `CodeExcerpt a file or node made ready for a chat message, a long one cut around the user's line with an outline of the rest`() {
        assertContains(console.json("""excerptForFile {"file":"$CART"}""").get("text").asString(), "13 |         val stored = calc.price(item)")
        // Batch.kt has 220 lines: 5 lines before the additions, 209 single additions, the
        // three-line if in place of the 60th addition, then the return and two closing braces.
        val file = console.json("""excerptForFile {"file":"$BATCH"}""").get("text").asString()
        assertTrue(file.startsWith("It is longer than 200 lines") && "runBatch" in file, file)
        // The printed JSON of the node is pasted verbatim into the next call's node field.
        val node = console.run("""findNode {"id":"$BATCH#Batch.runBatch(1)"}""")
        val excerpt = console.json("""excerptFor {"node":$node,"line":150}""")
        val text = excerpt.get("text").asString()
        assertTrue(text.startsWith("It is 216 lines, too long to show whole. Shown: how it opens, and the lines around line 150 where the user is. Not shown: lines 44-109, 191-219;"), text.take(300))
        assertContains(text, "150 |         total += ")
        assertContains(text, "- 65-67 branch: If total > 100")
        assertEquals(listOf(4 to 43, 110 to 190), excerpt.get("locations").toList().map { it.get("startLine").asInt() to it.get("endLine").asInt() })
    }

    @Test
    fun `file usages, member locations and subtypes`() {
        // Usages are grouped by calling file, and each site names its line and target.
        val usages = console.json("""getFileUsages {"path":"$CART","includeExternal":false}""")
        val sites = usages.get("groups").flatMap { group -> group.get("sites").toList().map { "${group.get("file").asString()}:${it.get("line").asInt()} ${it.get("target").asString()}" } }
        assertTrue("src/main/kotlin/shop/Checkout.kt:11 Cart.first()" in sites, sites.toString())
        assertTrue("src/main/java/shop/Receipt.java:5 Cart.first()" in sites, sites.toString())
        val located = console.json("""locateMember {"file":"src/main/java/shop/Receipt.java","row":5,"place":{"name":"first","owner":"Cart"}}""")
        assertEquals(setOf("src/main/java/shop/Receipt.java" to 5, "src/main/kotlin/shop/Checkout.kt" to 11),
            located.get("second").toList().map { it.get("first").asString() to it.get("second").asInt() }.toSet())
        assertEquals(listOf("Receipt"), ids(console.json("""findSubtypes {"typeName":"Printer"}"""), "name"))
    }

    @Test
    fun `call chain, class info, references and a function's blocks`() {
        // Callers of first up to depth 3: Receipt.print and process directly, and start through
        // process.
        val chain = console.json("""getCallChain {"symbolId":"$FIRST","file":"","line":0,"label":"","kind":"CALL","depth":3,"direction":"callers"}""")
        assertEquals(setOf(FIRST, RECEIPT_PRINT, PROCESS, START), ids(chain.get("nodes")).toSet())
        val byPlace = console.json("""getCallChain {"symbolId":"","file":"$CART","line":13,"label":"first","kind":"DECLARATION","depth":null,"direction":"callees"}""")
        assertEquals(setOf(FIRST, PRICE), ids(byPlace.get("nodes")).toSet())
        assertEquals(listOf("sumAll", "first", "check"), ids(console.json("""getClassInfo {"name":"$CART#Cart"}""").get("members"), "name"))
        val refs = console.json("""findReferences {"name":"$PRICE"}""").get("sites")
        assertEquals(listOf("unused", "stored", "unused"), refs.toList().map { it.get("result").asString() })
        val blocks = console.json("""walkStructure {"symbol":"$CART#Cart.check(1)"}""").get("blocks")
        val branch = blocks.single { it.get("kind").asString() == "branch" }
        assertEquals(listOf(18, 20), listOf(branch.get("line").asInt(), branch.get("endLine").asInt()))
        assertTrue(blocks.single { it.get("line").asInt() == 19 }.get("edgeIds").any { PRICE in it.asString() })
    }

    @Test
    fun `a pasted snippet becomes a laid-out graph, and an unknown language is refused`() {
        // The snippet is laid out as the chain a → b → c, and the labels keep the parentheses.
        val graph = console.json("""loadGraphBetween {"language":"kotlin","generatedFlow":"fun a() { b() }\nfun b() { c() }\nfun c() {}\n"}""")
        assertEquals(listOf("a()", "b()", "c()"), ids(graph.get("nodes"), "label"))
        assertEquals(listOf("a()" to "b()", "b()" to "c()"), graph.get("edges").toList().map { edge ->
            graph.get("nodes").first { it.get("id") == edge.get("from") }.get("label").asString() to
                graph.get("nodes").first { it.get("id") == edge.get("to") }.get("label").asString()
        })
        // Each node gets its own x,y position, so three nodes give three distinct pairs.
        assertEquals(3, graph.get("nodes").toList().map { it.get("x").asInt() to it.get("y").asInt() }.toSet().size)
        // Only known languages are accepted.
        assertEquals("Error: Unsupported language", console.run("""loadGraphBetween {"language":"cobol","generatedFlow":"x"}"""))
    }

    @Test
    fun `index listings, stale files, aliases and resolveMap`() {
        val files = console.json("listIndexedFiles {}")
        // There is one entry per fixture file.
        assertEquals(6, files.size())
        // Cart.kt has 23 lines of text ending in a newline, and it is listed as 24 lines.
        assertEquals(24, files.single { it.get("path").asString() == CART }.get("lines").asInt())
        // Symbols are ordered by file path, which puts the two Java files before the Kotlin ones,
        // then by declaration order within a file. The top-level main has no owner.
        assertEquals(listOf("Printer", "Printer.print", "Receipt", "Receipt.print", "Batch", "Batch.runBatch", "Cart", "Cart.sumAll", "Cart.first",
            "Cart.check", "Checkout", "Checkout.start", "Checkout.process", "main", "PriceCalculator", "PriceCalculator.price"), ids(console.json("listSymbols {}"), "qualified"))
        // Formats an entry as the file name without directories, then the line, then [what].
        fun place(node: JsonNode, path: String, what: String) = "${node.get(path).asString().substringAfterLast('/')}:${node.get("line").asInt()} ${node.get(what).asString()}"
        assertEquals(listOf("Receipt.java:3 Printer", "Checkout.kt:3 PriceCalculator"),
            console.json("listTypeRefs {}").toList().filter { it.get("kind").asString() != "type" }.map { place(it, "path", "name") })
        assertEquals(listOf("shop.Printer", "shop.Receipt", "shop.Batch", "shop.Cart", "shop.Checkout", "shop.PriceCalculator"), ids(console.json("listTypeNames {}"), "qualified"))
        assertEquals(listOf("Printer.java:4 $CART#Cart", "Receipt.java:3 src/main/java/shop/Printer.java#Printer", "Receipt.java:4 $CART#Cart",
            "Cart.kt:3 $CALC", "Checkout.kt:3 $CALC", "Checkout.kt:5 $CART#Cart", "Checkout.kt:16 $CART#Cart", "Checkout.kt:16 $CALC"),
            console.json("listTypeLinks {}").toList().map { place(it, "from", "toId") })
        // Appending a line makes Printer.java differ from what was indexed, and the change stays
        // on disk for the rest of the class.
        folder.resolve("src/main/java/shop/Printer.java").appendText("// changed\n")
        // Only the changed file comes back: Cart.kt is unchanged and gone.kt was never indexed.
        assertEquals(listOf("src/main/java/shop/Printer.java"),
            console.json("""filterKnownNames {"names":["$CART","src/main/java/shop/Printer.java","gone.kt"]}""").toList().map { it.asString() })
        // Checkout.kt's import of PriceCalculator as Calc is the fixture's only import.
        assertEquals("Calc", console.json("listImports {}").single().get("alias").asString())
        assertEquals(mapOf("Calc" to "shop.PriceCalculator"), console.json("getAliases {}").properties().associate { it.key to it.value.asString() })
        assertEquals("shop", console.json("""normalizeName {"name":"$CART"}""").asString())
        // A persisted id is mapped to the current one. Cart.first(2) names first with a wrong
        // parameter count and still maps to Cart.first(1), while nope#x has no match and is
        // dropped.
        val map = console.json("""resolveMap {"persistedIds":["$FIRST","$CART#Cart.first(2)","nope#x"]}""")
        assertEquals(mapOf(FIRST to FIRST, "$CART#Cart.first(2)" to FIRST), map.properties().associate { it.key to it.value.asString() })
    }

    /**
     * Symbol ids take the form path#Owner.name(parameter count), so first(item) is Cart.first(1)
     * and start() is Checkout.start(0).
     */
    companion object {
        const val CART = "src/main/kotlin/shop/Cart.kt"
        const val FIRST = "$CART#Cart.first(1)"
        const val PRICE = "src/main/kotlin/shop/PriceCalculator.kt#PriceCalculator.price(1)"
        const val PROCESS = "src/main/kotlin/shop/Checkout.kt#Checkout.process(1)"
        const val START = "src/main/kotlin/shop/Checkout.kt#Checkout.start(0)"
        const val BATCH = "src/main/kotlin/shop/Batch.kt"
        const val CALC = "src/main/kotlin/shop/PriceCalculator.kt#PriceCalculator"
        const val RECEIPT_PRINT = "src/main/java/shop/Receipt.java#Receipt.print(1)"

        /**
         * Paths are relative to the folder, and each text ends in a newline. Batch.kt is generated
         * long enough that excerpts must cut it.
         */
        val FILES = mapOf(
            BATCH to "package shop\n\nclass Batch {\n    fun runBatch(n: Int): Int {\n        var total = n\n" +
                (1..210).joinToString("") { if (it == 60) "        if (total > 100) {\n            total -= 100\n        }\n" else "        total += $it\n" } +
                "        return total\n    }\n}\n",
            "src/main/kotlin/shop/PriceCalculator.kt" to """
                package shop

                class PriceCalculator {
                    fun price(item: Int): Int {
                        return item * 2
                    }
                }
            """.trimIndent() + "\n",
            CART to """
                package shop

                class Cart(private val calc: PriceCalculator) {
                    fun sumAll(items: List<Int>): Int {
                        var sum = 0
                        for (item in items) {
                            calc.price(item)
                        }
                        return sum
                    }

                    fun first(item: Int): Int {
                        val stored = calc.price(item)
                        return stored
                    }

                    fun check(item: Int): Boolean {
                        if (item > 0) {
                            calc.price(item)
                        }
                        return false
                    }
                }
            """.trimIndent() + "\n",
            "src/main/kotlin/shop/Checkout.kt" to """
                package shop

                import shop.PriceCalculator as Calc

                class Checkout(private val cart: Cart) {
                    fun start() {
                        process(1)
                    }

                    fun process(x: Int) {
                        cart.first(x)
                    }
                }

                fun main() {
                    Checkout(Cart(Calc())).start()
                }
            """.trimIndent() + "\n",
            "src/main/java/shop/Receipt.java" to """
                package shop;

                public class Receipt extends Printer {
                    public String print(Cart cart) {
                        return "total " + cart.first(3);
                    }
                }
            """.trimIndent() + "\n",
            "src/main/java/shop/Printer.java" to """
                package shop;

                public class Printer {
                    public String print(Cart cart) {
                        return "";
                    }
                }
            """.trimIndent() + "\n",
        )
    }
}
