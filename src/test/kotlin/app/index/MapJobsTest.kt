/*
 * Checks the codebase-map tools (describe_architecture, describe_domains, describe_impact,
 * connection_path, find_by_role and describe_start_here) on a folder where orders and billing call
 * each other and main calls both. After the files are committed, one line of Billing.kt is changed
 * on disk, which gives describe_impact an uncommitted edit to trace. One console opens the folder
 * at construction and all tests share it. Expected citations are path:line pairs taken from the
 * fixed sources below.
 */
package app.index

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The codebase-map tools on three packages, two calling each other, a README and one uncommitted edit. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MapJobsTest {
    private val folder = gitFolder(FILES).also {
        val billing = it.resolve(BILLING)
        billing.writeText(billing.readText().replace("n * 2", "n * 3"))
    }
    /**
     * The replace runs in the initializer above, so the edit already exists when the console opens
     * the folder.
     */
    private val console = Console().also { it.open(folder) }

    @AfterAll
    fun close() = console.close()

    @Test
    fun `describe_architecture maps the modules and their call, a file's callers, and a file off the map is an error`() {
        val map = console.run("describe_architecture {}")
        assertTrue(listOf("shop.orders", "shop.billing", "$ORDERS:9").all { it in map }, map)
        assertTrue(map.endsWith("\n\nNext: find_by_role finds files by what they do; connection_path how one reaches another."), map)
        assertContains(console.run("""describe_architecture {"file":"$BILLING"}"""), "$ORDERS:9")
        assertEquals("Error: nope.kt is not on the codebase map.\nNext: use a path exactly as search_code or list_files returned it.",
            console.run("""describe_architecture {"file":"nope.kt"}"""))
    }

    @Test
    fun `describe_domains gives the modules with the code's rules`() {
        val domains = console.run("describe_domains {}")
        assertTrue(listOf("shop.orders", "$ORDERS:8", MAIN).all { it in domains }, domains)
    }

    @Test
    fun `describe_impact of the uncommitted edit and of one function`() {
        val work = console.run("describe_impact {}")
        // The edited Billing.kt reaches Orders.kt and Main.kt, which use it, and the test that
        // builds both.
        assertTrue(listOf(BILLING, ORDERS, MAIN, "src/test/kotlin/shop/orders/OrdersTest.kt").all { it in work }, work)
        assertTrue(work.endsWith("\n\nNext: find_references shows each call; read_code the lines."), work)
        // Billing calls Orders.refund, so the impact of that function includes Billing.kt.
        assertContains(console.run("""describe_impact {"symbol_id":"Orders.refund"}"""), BILLING)
    }

    @Test
    fun `connection_path gives the chain between two files, and needs both`() {
        assertContains(console.run("""connection_path {"from":"$ORDERS","to":"$BILLING"}"""), "$ORDERS:9")
        assertEquals("Error: to is required.", console.run("""connection_path {"from":"$MAIN"}"""))
    }

    @Test
    fun `find_by_role finds a file by what it does, and needs a query`() {
        val found = console.run("""find_by_role {"query":"charges customers"}""")
        // The query matches the doc comment on Billing, and the wording of Orders' own doc comment
        // does not match it.
        assertTrue(BILLING in found && ORDERS !in found, found)
        assertTrue(found.endsWith("\n\nNext: outline_file or read_code to check a match."), found)
        assertEquals("Error: query is required.", console.run("find_by_role {}"))
    }

    @Test
    fun `describe_start_here lists its sections, and a section cites the README's line`() {
        assertContains(console.run("describe_start_here {}"), "architecture")
        assertContains(console.run("""describe_start_here {"section":"architecture"}"""), "README.md:7")
    }

    companion object {
        const val ORDERS = "src/main/kotlin/shop/orders/Orders.kt"
        const val BILLING = "src/main/kotlin/shop/billing/Billing.kt"
        const val MAIN = "src/main/kotlin/shop/app/Main.kt"

        /**
         * Orders and Billing import each other, which makes a cycle; OrdersTest.kt is the only
         * test file.
         */
        val FILES = mapOf(
            "README.md" to "# Shop\n\nShop takes orders and bills them.\n\n## Architecture\n\nOrders call billing; billing calls orders back for refunds.\n",
            ORDERS to """
                package shop.orders

                import shop.billing.Billing

                /** Takes and refunds orders. */
                class Orders(private val billing: Billing) {
                    fun place(n: Int): Int {
                        require(n > 0) { "An order needs at least one item" }
                        return billing.charge(n, this)
                    }

                    fun refund(n: Int): Int = -n
                }
            """.trimIndent() + "\n",
            BILLING to """
                package shop.billing

                import shop.orders.Orders

                /** Charges customers for their orders. */
                class Billing {
                    fun charge(n: Int, orders: Orders): Int {
                        if (n > 100) {
                            return orders.refund(n)
                        }
                        return n * 2
                    }
                }
            """.trimIndent() + "\n",
            MAIN to "package shop.app\n\nimport shop.billing.Billing\nimport shop.orders.Orders\n\nfun main() {\n    val orders = Orders(Billing())\n    println(orders.place(3))\n}\n",
            "src/test/kotlin/shop/orders/OrdersTest.kt" to
                "package shop.orders\n\nimport shop.billing.Billing\nimport kotlin.test.Test\n\nclass OrdersTest {\n    @Test\n    fun places() {\n        Orders(Billing()).place(1)\n    }\n}\n",
        )
    }
}
