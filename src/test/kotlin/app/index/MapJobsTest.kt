package app.index

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Issue 7: the codebase-map tools (T15-T20) on three packages, two calling each other, a README and one uncommitted edit. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MapJobsTest {
    private val folder = MainTest.gitFolder(FILES).also {
        val billing = it.resolve(BILLING)
        billing.writeText(billing.readText().replace("n * 2", "n * 3"))
    }
    private val console = Console().also { it.open(folder) }

    @AfterAll
    fun close() = console.close()

    @Test
    fun `T15 describe_architecture maps modules, their calls and circle, and a file's place, and a file off the map is an error`() {
        val map = console.run("describe_architecture {}")
        assertContains(map, "4 source files in 3 modules")
        assertContains(map, "- shop.orders -> shop.billing: 1 call, e.g. $ORDERS:9 Orders.place calls Billing.charge")
        assertContains(map, "- main ($MAIN:6)")
        assertContains(map, "in a circle (1):\n- shop.billing -> shop.orders -> shop.billing")
        val file = console.run("""describe_architecture {"file":"$BILLING"}""")
        assertContains(file, "Module: shop.billing (1 file)\nRole: Charges customers for their orders. (line 5)")
        assertContains(file, "Called from (1):\n- $ORDERS:9 Orders.place calls Billing.charge")
        assertContains(console.run("""describe_architecture {"file":"nope.kt"}"""), "Error: nope.kt is not on the codebase map.")
    }

    @Test
    fun `T16 describe_domains gives each module's entities, rules and flows from the code`() {
        val orders = console.run("describe_domains {}").substringAfter("## shop.orders")
        assertContains(orders, "- Orders ($ORDERS:6): Takes and refunds orders.")
        assertContains(orders, "- require(n > 0) { \"An order needs at least one item\" } ($ORDERS:8)")
        assertContains(orders, "- main -> Orders.place -> Billing.charge -> Orders.refund ($MAIN:6)")
    }

    @Test
    fun `T17 describe_impact of the uncommitted edit and of one function, and an unknown function is an error`() {
        val work = console.run("describe_impact {}")
        assertContains(work, "Changed (1):\n- $BILLING (modified)")
        assertContains(work, "- $ORDERS: 1 call away")
        assertContains(work, "- $MAIN: 2 calls away")
        assertContains(work, "Tests reaching them (1):\n- src/test/kotlin/shop/orders/OrdersTest.kt")
        assertContains(console.run("""describe_impact {"symbol_id":"Orders.refund"}"""), "- $BILLING: 1 call away")
        assertContains(console.run("""describe_impact {"symbol_id":"Nope.x"}"""), "Error: No function Nope.x is on the codebase map.")
    }

    @Test
    fun `T18 connection_path gives the shortest chain between two files, and needs both`() {
        val path = console.run("""connection_path {"from":"$ORDERS","to":"$BILLING"}""")
        assertTrue(path.startsWith("Shortest chain from $ORDERS to $BILLING (1 step):\n1. $ORDERS:"), path)
        assertEquals("Error: to is required.", console.run("""connection_path {"from":"$MAIN"}"""))
    }

    @Test
    fun `T19 find_by_role finds files by their summary and tags, and needs a query`() {
        val found = console.run("""find_by_role {"query":"charges customers"}""")
        assertContains(found, "(1 of 4):\n- $BILLING (matches charges, customers)")
        assertEquals("Error: query is required.", console.run("find_by_role {}"))
    }

    @Test
    fun `T20 describe_start_here lists its sections, a section cites the README line, and an unknown section is an error`() {
        assertContains(console.run("describe_start_here {}"), "- architecture: How the parts talk (4 facts), e.g. Orders call billing; billing calls orders back for refunds.")
        assertContains(console.run("""describe_start_here {"section":"architecture"}"""), "- Orders call billing; billing calls orders back for refunds. (README.md:7)")
        assertContains(console.run("""describe_start_here {"section":"nope"}"""), "Error: Start here has no section nope.")
    }

    companion object {
        const val ORDERS = "src/main/kotlin/shop/orders/Orders.kt"
        const val BILLING = "src/main/kotlin/shop/billing/Billing.kt"
        const val MAIN = "src/main/kotlin/shop/app/Main.kt"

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
