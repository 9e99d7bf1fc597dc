/*
 * Checks the Git-backed calls against a repository built by [history], with one Console shared by
 * the class. These calls are log, show, blame, and reading and linking code at other revisions. It
 * also checks the workspace topology and cone, the repository list and the ref-move events. The
 * fields read shas up front: the root commit, where Price.price still returned x * 2, and the
 * commit before Report.kt was added. One test commits to the shared folder and creates a branch,
 * so the log test filters to the subjects it knows rather than assuming which commit is newest.
 */
package app.index

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Git history tools, reading another revision, topology, cone, repositories, ref moves. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GitJobsTest {
    private val folder = history()
    /**
     * This is the single root commit, Add pricing: Price.price returns x * 2, there is no tax, and
     * Util.kt is not yet renamed.
     */
    private val first = git(folder, "rev-list", "--max-parents=0", "HEAD").trim()
    /**
     * HEAD~1 of the outer repository is Add data, before Report.kt existed. The nested lib's
     * commit lives in a separate repository and does not move this HEAD.
     */
    private val beforeReport = git(folder, "rev-parse", "--short", "HEAD~1").trim()
    private val console = Console().also { it.open(folder) }

    @AfterAll
    fun close() = console.close()

    @Test
    fun `git_log lists commits newest first with whole messages and files, and needs a repository`() {
        val log = console.run("""git_log {"path":""}""")
        // Keeps only the known subjects, so a commit another test adds does not disturb the order
        // check.
        val subjects = Regex("\"([^\"]+)\"").findAll(log).map { it.groupValues[1] }.filter { it in SUBJECTS }.toList()
        assertEquals(SUBJECTS.reversed(), subjects)
        assertContains(log, "\"Change the price rule\"\n    Prices now include tax.\n    files: src/shop/Price.kt")
        // The newest commit touching Price.kt is the tax change; the later rename, data and report
        // commits left Price.kt alone.
        val one = console.run("""git_log {"path":"src/shop/Price.kt","limit":1}""")
        assertContains(one, "Change the price rule")
        assertFalse(one.contains("Add pricing"))
        // A plain temporary folder with no repository around it.
        Console().use { plain ->
            plain.open(Files.createTempDirectory("plain").also { it.resolve("A.kt").writeText("class A\n") })
            assertContains(plain.run("""git_log {"path":""}"""), "Error: The open folder is not in a Git repository.")
        }
    }

    @Test
    fun `git_show gives a commit's message and one file's diff, and refuses an unknown sha`() {
        val sha = git(folder, "log", "--format=%h", "-1", "--grep=Change the price rule").trim()
        val shown = console.run("""git_show {"sha":"$sha","path":"src/shop/Price.kt"}""")
        assertContains(shown, "Prices now include tax.")
        // The diff lines for the body change, old line then new.
        assertContains(shown, "\n-        return x * 2\n+        return x * 3 + tax(x)\n")
        val rename = git(folder, "log", "--format=%h", "-1", "--grep=Rename").trim()
        // The rename commit moved only Util.kt.
        assertContains(console.run("""git_show {"sha":"$rename","path":"src/shop/Price.kt"}"""), "It did not change src/shop/Price.kt.")
        val data = git(folder, "log", "--format=%h", "-1", "--grep=Add data").trim()
        // docs/big.txt holds 7,000 lines of 11 bytes, 77,000 bytes in all, and its diff is not
        // shown.
        assertContains(console.run("""git_show {"sha":"$data","path":"docs/big.txt"}"""), "Its diff of docs/big.txt is too large to show.")
        assertContains(console.run("""git_show {"sha":"deadbeef","path":"src/shop/Price.kt"}"""), "Error: No commit deadbeef.")
    }

    @Test
    fun `git_history blames a line range with each commit's message, and refuses a path outside`() {
        val history = console.run("""git_history {"path":"src/shop/Price.kt","start_line":4,"end_line":6}""")
        assertTrue(Regex("""- \w{8} \S+ Tess: "Add pricing": lines 4, 6\n    First cut of the price rule\.""").containsMatchIn(history), history)
        assertTrue(Regex("""- \w{8} \S+ Tess: "Change the price rule": lines 5\n""").containsMatchIn(history), history)
        assertContains(history, "Recent commits to src/shop/Price.kt:")
        // A path that leaves the folder is refused.
        assertContains(console.run("""git_history {"path":"../x","start_line":1,"end_line":2}"""), "Error: ../x is not in the repository.")
    }

    @Test
    fun `read_code at an older commit shows that commit's text, a renamed file included, and refuses an unknown revision`() {
        val old = console.run("""read_code {"file":"src/shop/Price.kt","start_line":1,"end_line":20,"revision":"$first"}""")
        assertContains(old, "5 |         return x * 2")
        assertFalse(old.contains("tax"))
        assertContains(console.run("""read_code {"id":"src/shop/Price.kt#Price.price(1)","revision":"$first"}"""), "5 |         return x * 2")
        // Util.kt exists only at the root commit, since a later commit renamed it to Helpers.kt.
        assertContains(console.run("""read_code {"file":"src/shop/Util.kt","start_line":1,"end_line":3,"revision":"$first"}"""), "3 | fun helper(): Int = 1")
        // Reads the load count of the report for indexes built at other revisions.
        fun overlaysBuilt() = console.json("reports {}").toList().single { it.get("name").asString() == "Index at other revisions" }.get("loads").asInt()
        val built = overlaysBuilt().also { assertTrue(it > 0) }
        console.run("""read_code {"file":"src/shop/Price.kt","start_line":1,"end_line":2,"revision":"$first"}""")
        // A second read at the same revision must reuse the index already built, so the count
        // stays the same.
        assertEquals(built, overlaysBuilt())
        // Without a revision, the working copy is read.
        assertContains(console.run("""read_code {"file":"src/shop/Price.kt","start_line":4,"end_line":6}"""), "return x * 3 + tax(x)")
        assertContains(console.run("""read_code {"file":"src/shop/Price.kt","start_line":1,"end_line":3,"revision":"nosuchrev"}"""),
            "Error: There is no commit named \"nosuchrev\" in this repository.")
    }

    @Test
    fun `find_references callees at a revision follow that commit's code, and a function it lacks is an error`() {
        // In the current code price calls tax; at the root commit tax did not exist yet.
        assertContains(console.run("""find_references {"symbol_id":"Price.price","direction":"callees"}"""), "- Price.tax() · src/shop/Price.kt:")
        assertContains(console.run("""find_references {"symbol_id":"Price.price","direction":"callees","revision":"$first"}"""),
            "Price.price() calls nothing the index could link")
        assertContains(console.run("""find_references {"symbol_id":"Price.tax","direction":"callees","revision":"$first"}"""),
            "Error: The index has no function for \"Price.tax\" at $first.")
    }

    @Test
    fun `a call in a one-line expression body is returned, not unused`() {
        assertContains(console.run("""find_references {"symbol_id":"Price.price","direction":"callers"}"""), "src/shop/Report.kt:4 · result returned")
    }

    @Test
    fun `at a commit before the caller's file existed, no caller is counted`() {
        // At Add data, Report.kt did not exist, so price had no caller.
        val before = console.run("""find_references {"symbol_id":"Price.price","direction":"callers","revision":"$beforeReport"}""")
        assertTrue(before.startsWith("No resolved callers of Price.price()"), before)
        assertFalse(before.contains("Called from"), before)
    }

    @Test
    fun `describe_workspace_topology pages and filters the repositories`() {
        // history nests vendor/lib and writes a sparse-checkout file, giving two repositories,
        // with the partitions docs and src both active.
        val all = console.run("describe_workspace_topology {}")
        assertContains(all, "Repositories: 2")
        assertContains(all, "Indexing cone: 2/2 partitions (cone-scoped)\nActive partitions: docs, src")
        assertContains(all, "- . (root, branch=")
        assertContains(all, "- vendor/lib (nested, branch=")
        val paged = console.run("""describe_workspace_topology {"page_size":1}""")
        // With one repository per page, two repositories make two pages.
        assertContains(paged, "(page 1/2, showing 1–1 of 2)")
        val filtered = console.run("""describe_workspace_topology {"filter":"lib","page_size":1}""")
        assertContains(filtered, "- vendor/lib (nested")
        assertFalse(filtered.contains("- . (root"))
        assertContains(console.run("""describe_workspace_topology {"filter":"zzz"}"""), "No repositories match filter \"zzz\".")
    }

    @Test
    fun `the cone partitions the folder, and pin, widen, narrow, unpin and reset change it`() {
        // Lists the ids of the partitions marked active.
        fun active(cone: tools.jackson.databind.JsonNode) = cone.get("partitions").toList().filter { it.get("active").asBoolean() }.map { it.get("id").asString() }
        val cone = console.json("getCone {}")
        assertTrue(cone.get("partitioned").asBoolean())
        assertEquals(listOf("docs", "src"), cone.get("partitions").toList().map { it.get("id").asString() })
        assertEquals(listOf("docs", "src"), active(cone))
        // Pinning src leaves only src active. docs/Sample.kt then drops out of the index in the
        // background, which is why the next line polls.
        assertEquals(listOf("src"), active(console.json("""applyConeUpdate {"request":{"action":"pin","partition":"src"}}""")))
        eventually("docs/Sample.kt leaves the index") { "Nothing declared" in console.run("""find_symbol {"name":"Sample"}""") }
        // widen restores both partitions, narrow returns to src, unpin restores both, and reset
        // gives a cone equal to the first one read.
        assertEquals(listOf("docs", "src"), active(console.json("""applyConeUpdate {"request":{"action":"widen"}}""")))
        assertEquals(listOf("src"), active(console.json("""applyConeUpdate {"request":{"action":"narrow"}}""")))
        assertEquals(listOf("docs", "src"), active(console.json("""applyConeUpdate {"request":{"action":"unpin","partition":"src"}}""")))
        assertEquals(cone, console.json("""applyConeUpdate {"request":{"action":"reset"}}"""))
        // Once the cone is back, Sample is indexed again asynchronously.
        eventually("docs/Sample.kt is indexed again") { "class Sample · docs/Sample.kt" in console.run("""find_symbol {"name":"Sample"}""") }
        assertEquals("Error: Unknown cone action: bogus", console.run("""applyConeUpdate {"request":{"action":"bogus"}}"""))
    }

    @Test
    fun `the folder's repositories are listed, activated, tracked and refreshed, and an unknown id is refused`() {
        // Picks vendor/lib out of the repos list that any of these calls returns.
        fun repo(line: String) = console.json(line).get("repos").toList().single { it.get("id").asString() == "vendor/lib" }
        val listed = console.json("listRepositories {}").get("repos").toList()
        // The root's id is the empty string, so it sorts first.
        assertEquals(listOf("" to "root", "vendor/lib" to "nested"), listed.map { it.get("id").asString() to it.get("kind").asString() }.sortedBy { it.first })
        assertTrue(repo("""activateRepository {"repoId":"vendor/lib"}""").get("tracked").asBoolean())
        // Tracking set to false is still false in a later listing.
        assertFalse(repo("""setRepositoryTracked {"repoId":"vendor/lib","tracked":false}""").get("tracked").asBoolean())
        assertFalse(repo("listRepositories {}").get("tracked").asBoolean())
        // An untracked file in the nested repository makes that repository dirty.
        Files.writeString(folder.resolve("vendor/lib/dirty.txt"), "x")
        assertTrue(repo("""findRepositories {"ids":["vendor/lib"]}""").get("dirty").asBoolean())
        assertEquals("Error: No repository at nope in this folder.", console.run("""setRepositoryTracked {"repoId":"nope","tracked":true}"""))
    }

    @Test
    fun `a commit and a new branch print ref moves, and the index change is reported`() {
        // The sha of HEAD and the ref it points to, both read before the commit.
        val before = git(folder, "rev-parse", "HEAD").trim()
        val branch = git(folder, "symbolic-ref", "HEAD").trim()
        // Lines printed before this point are ignored.
        val from = console.printed.size
        folder.resolve("docs/e1.md").writeText("e1\n")
        commit(folder, "E1")
        git(folder, "branch", "feature")
        val after = git(folder, "rev-parse", "HEAD").trim()
        // Ref events end with " <ref> <old sha> -> <new sha>"; a new branch has null as its old
        // sha.
        val moved = " $branch $before -> $after"
        val created = " refs/heads/feature null -> $after"
        val end = System.currentTimeMillis() + 15_000
        fun printed() = synchronized(console.printed) { console.printed.drop(from) }
        // Both moves must appear as "event: ref" lines, polled for up to 15 s.
        fun seen() = listOf(moved, created).all { move -> printed().any { it.startsWith("event: ref ") && it.endsWith(move) } }
        while (!seen() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(seen(), printed().joinToString("\n"))
        // An index event must also follow the commit.
        assertTrue(printed().any { it.startsWith("event: index") }, printed().joinToString("\n"))
    }

    @Test
    fun `in a folder of thirteen repositories a commit's ref move names the ref's earlier sha`() {
        // Thirteen repositories, r1 to r13, each with one commit, under a parent folder that is
        // not itself a repository.
        val parent = Files.createTempDirectory("repos").toRealPath()
        for (i in 1..13) {
            val repo = parent.resolve("r$i").createDirectories()
            git(repo, "init", "-q")
            write(repo, "A$i.kt", "class A$i\n")
            commit(repo, "init")
        }
        val repo = parent.resolve("r1")
        Console().use { many ->
            many.open(parent)
            // The watch's first full check indexes the folder again, once its ref baselines are taken.
            eventually("the folder is indexed after its watch") { synchronized(many.printed) { many.printed.count { it.startsWith("event: index done") } >= 2 } }
            val before = git(repo, "rev-parse", "HEAD").trim()
            write(repo, "B.kt", "class B\n")
            commit(repo, "two")
            // The expected line names the repository r1, its ref, the sha before the commit and
            // the new one.
            val moved = "event: ref r1 ${git(repo, "symbolic-ref", "HEAD").trim()} $before -> ${git(repo, "rev-parse", "HEAD").trim()}"
            eventually("the move from the earlier sha") { synchronized(many.printed) { moved in many.printed } }
        }
    }

    companion object {
        val SUBJECTS = listOf("Add pricing", "Change the price rule", "Rename Util to Helpers", "Add Report")

        /**
         * stderr is merged into stdout, and the output is read to the end before waitFor, so a
         * full pipe cannot stall the process. Git errors come back as text, not exceptions.
         */
        fun git(dir: Path, vararg args: String): String {
            val process = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
            return process.inputStream.bufferedReader().readText().also { process.waitFor() }
        }

        /**
         * Each message becomes its own -m, so the first is the subject and the rest are body
         * paragraphs, as git_log prints them.
         */
        fun commit(dir: Path, vararg message: String) {
            git(dir, "add", "-A")
            git(dir, "-c", "user.email=t@t", "-c", "user.name=Tess", "commit", "-q", *message.flatMap { listOf("-m", it) }.toTypedArray())
        }

        /**
         * Creates the parent directories before writing.
         */
        private fun write(dir: Path, path: String, text: String) =
            dir.resolve(path).also { it.parent.createDirectories() }.writeText(text)

        /** Four commits (one changes price's body, one renames a file), a nested repository, sparse checkout marked. */
        fun history(): Path {
            // Commits in order: Add pricing, Change the price rule (which adds tax), Rename Util
            // to Helpers, Add data (docs/big.txt) and Add Report.
            val dir = Files.createTempDirectory("history").toRealPath()
            git(dir, "init", "-q")
            write(dir, "src/shop/Price.kt", "package shop\n\nclass Price {\n    fun price(x: Int): Int {\n        return x * 2\n    }\n}\n")
            write(dir, "src/shop/Util.kt", "package shop\n\nfun helper(): Int = 1\n")
            write(dir, "docs/notes.md", "# Notes\n")
            write(dir, "docs/Sample.kt", "package docs\n\nclass Sample\n")
            commit(dir, "Add pricing", "First cut of the price rule.")
            write(dir, "src/shop/Price.kt", "package shop\n\nclass Price {\n    fun price(x: Int): Int {\n        return x * 3 + tax(x)\n    }\n    fun tax(x: Int): Int = x / 10\n}\n")
            commit(dir, "Change the price rule", "Prices now include tax.")
            git(dir, "mv", "src/shop/Util.kt", "src/shop/Helpers.kt")
            commit(dir, "Rename Util to Helpers")
            write(dir, "docs/big.txt", "0123456789\n".repeat(7_000))
            commit(dir, "Add data")
            write(dir, "src/shop/Report.kt", "package shop\n\nclass Report {\n    fun line(p: Price): String = \"total \" + p.price(4)\n}\n")
            commit(dir, "Add Report")
            // A separate repository inside the folder; its commit is not part of the outer
            // history.
            val lib = dir.resolve("vendor/lib").createDirectories()
            git(lib, "init", "-q")
            write(lib, "Lib.kt", "package lib\n\nclass Lib\n")
            commit(lib, "init lib")
            // Written straight into .git/info, which marks sparse checkout without running any
            // sparse-checkout command.
            write(dir, ".git/info/sparse-checkout", "/*\n")
            return dir
        }
    }
}
