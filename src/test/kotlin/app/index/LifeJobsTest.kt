/*
 * Drives a console on a git folder with an ignore rule through what happens while it runs: file
 * watching and re-indexing, full and plain passes, takeover of a folder held by another JVM,
 * recent projects and forgetting their indexes, folder listing and creation, the code panel's file
 * access, the cache registry, agent process reports and the desktop app's watch protocol. The
 * class keeps one instance, so one console opens the folder once at construction. The tests change
 * the folder's files, and later tests see those changes. Tests that need isolation make their own
 * temp folder and a second Console in a use block.
 */
package app.index

import com.altatix.client.Json
import com.altatix.workspace.watch.DesktopEvents
import com.altatix.workspace.watch.Heard
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Watching, re-indexing, closing, takeover, projects, folders, code panel, caches, agents, desktop events. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LifeJobsTest {
    /**
     * The .gitignore in FILES excludes ignored/, so Secret.kt must never be indexed.
     */
    private val folder = gitFolder(FILES)
    /**
     * The folder is opened at construction, so every test starts with a watched, indexed folder.
     */
    private val console = Console().also { it.open(folder) }

    @AfterAll
    fun close() = console.close()

    @Test
    fun `edited, added and deleted files show in queries without a restart, ignored files never, and the change feed lists them`() {
        // Asking from sequence 0 returns the current sequence, which marks where this test's
        // changes start.
        val from = console.json("""changesSince {"seq":0}""").get("seq").asLong()
        folder.resolve("src/shop/Pay.kt").writeText("package shop\n\nclass Pay {\n    fun refundAll(): Int = 0\n}\n")
        folder.resolve("src/shop/Added.kt").writeText("package shop\n\nclass Added\n")
        folder.resolve("src/shop/Legacy.kt").deleteExisting()
        // This file lands under the ignored directory, so the watcher must skip it.
        folder.resolve("ignored/Hidden.kt").writeText("package shop\n\nclass HiddenToo\n")
        // The watcher picks up changes asynchronously, so each effect is polled for rather than
        // checked once.
        eventually("refundAll found") { "Pay.refundAll" in console.run("""find_symbol {"name":"refundAll"}""") }
        eventually("Added found") { "class Added" in console.run("""find_symbol {"name":"Added","kind":"type"}""") }
        eventually("Legacy gone") { "Nothing declared" in console.run("""find_symbol {"name":"Legacy"}""") }
        assertContains(console.run("""search_code {"query":"refund all"}"""), "src/shop/Pay.kt")
        // Neither Hidden in Secret.kt nor HiddenToo in Hidden.kt is indexed, because both sit
        // under ignored/.
        assertContains(console.run("""find_symbol {"name":"Hidden"}"""), "Nothing declared")
        val changed = console.json("""changesSince {"seq":$from}""").get("changes").toList().map { it.get("path").asString() }
        // The feed must list the deleted Legacy.kt as well as the edited and added files.
        assertTrue(changed.containsAll(listOf("src/shop/Pay.kt", "src/shop/Added.kt", "src/shop/Legacy.kt")), changed.toString())
        // The new rules add a pattern for Added.kt, so an already indexed file must leave the
        // index with no other file change.
        folder.resolve(".gitignore").writeText("ignored/\nAdded.kt\n")
        eventually("a .gitignore change drops Added") { "Nothing declared" in console.run("""find_symbol {"name":"Added","kind":"type"}""") }
    }

    @Test
    fun `rebuildGraph and a refresh parse every file again, a plain pass only what changed`() {
        // since collects the lines printed while the block runs; wait makes the command return
        // only after the pass.
        val rebuilt = console.since { console.run("""rebuildGraph {"wait":true}""") }
        val files = console.json("getIndexStatus {}").get("stats").get("files").asInt()
        // A rebuild parses everything, so both counts equal the current file count.
        assertTrue(rebuilt.any { it == "event: index done $files files, $files read again." }, rebuilt.toString())
        val reparsed = console.since { console.run("""fetchGraph {"refresh":true,"wait":true}""") }
        assertTrue(reparsed.any { it == "event: index done $files files, $files read again." }, reparsed.toString())
        val refreshed = console.since { console.run("""fetchGraph {"refresh":false,"wait":true}""") }
        // A plain pass after a full one finds nothing changed.
        assertTrue(refreshed.any { it == "event: index done $files files, 0 read again." }, refreshed.toString())
    }

    @Test
    fun `a second program gets 409 and a failed status, takes the folder over, and closeIfOwner answers only the claim's token`() {
        val small = gitFolder(mapOf("src/A.kt" to "package a\n\nclass A\n"))
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Starts a separate JVM running app.index.Main on the small folder with this test's
        // classpath, so a real second process holds the folder's claim.
        val other = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.index.Main", small.toString())
            .redirectErrorStream(true).start()
        val ready = CountDownLatch(1)
        // A daemon thread reads the child's merged output and releases the latch when the ready
        // status appears; as a daemon it never keeps the test JVM alive.
        thread(isDaemon = true) { other.inputStream.bufferedReader().forEachLine { if ("\"status\":\"ready\"" in it) ready.countDown() } }
        try {
            assertTrue(ready.await(60, TimeUnit.SECONDS), "the other program did not open the folder")
            Console().use { second ->
                assertContains(second.run("""fetchGraph {"root":"$small","verbose":true}"""), "already using this folder's index")
                val failed = second.json("getIndexStatus {}")
                assertEquals("failed", failed.get("status").asString())
                assertContains(failed.get("failMessage").asString(), "already using this folder's index")
                // refreshGraph takes the folder over, and the test expects the other program to
                // exit within 20 s.
                second.run("""refreshGraph {"root":"$small","verbose":true}""")
                assertTrue(other.waitFor(20, TimeUnit.SECONDS), "the other program still runs")
                assertEquals("ready", second.json("getIndexStatus {}").get("status").asString())
                val claim = second.main.manager.indexFile(small).resolveSibling("holder.properties")
                // Both consoles run in this JVM, so after takeover the claim records this
                // process's pid.
                assertContains(claim.readText(), "pid=${ProcessHandle.current().pid()}")
                val token = claim.readText().lines().first { it.startsWith("token=") }.removePrefix("token=")
                // The token travels in the rootPath argument; any other value is answered false
                // and leaves the claim alone.
                assertEquals("false", second.run("""closeIfOwner {"rootPath":"not-the-token"}"""))
                // The matching token closes the index: the status turns idle, the message names
                // the folder, and the claim file is removed.
                assertEquals("true", second.run("""closeIfOwner {"rootPath":"$token"}"""))
                val idle = second.json("getIndexStatus {}")
                assertEquals("idle", idle.get("status").asString())
                assertContains(idle.get("message").asString(), "took over ${small.fileName}")
                assertFalse(claim.exists())
            }
        } finally {
            // The child is killed in finally, so a failed assertion never leaves it running.
            other.destroyForcibly()
        }
    }

    @Test
    fun `recent projects with their index size, forgetting one deletes its index, and the open one is refused`() {
        val another = gitFolder(mapOf("B.kt" to "class B\n"))
        // Opening and closing another folder leaves it in the recent projects with an index on
        // disk.
        Console().use { it.open(another, awaitWatch = false) }
        val projects = console.json("listProjects {}").toList().associateBy { it.get("path").asString() }
        assertTrue(projects.getValue(another.toString()).get("indexBytes").asLong() > 0)
        assertTrue(projects.getValue(folder.toString()).get("current").asBoolean())
        // Counts one directory per stored index in the console's data folder, to check below that
        // forgetting removes exactly one.
        val indexes = console.data.listDirectoryEntries().filter { Files.isDirectory(it) }.size
        // The currently open folder cannot be forgotten.
        assertEquals("Error: That folder is open. Open another one first.", console.run("""reindexPath {"path":"$folder","local":true}"""))
        assertEquals("done", console.run("""reindexPath {"path":"$another","local":true}"""))
        assertFalse(console.json("listProjects {}").toList().any { it.get("path").asString() == another.toString() })
        assertEquals(indexes - 1, console.data.listDirectoryEntries().filter { Files.isDirectory(it) }.size)
    }

    @Test
    fun `listDirs lists a folder's subfolders, and a missing folder is an error`() {
        val dirs = console.json("""listDirs {"path":"$folder"}""")
        // Names starting with a dot, such as .git, are filtered out before the comparison.
        assertEquals(listOf("ignored", "src"), dirs.get("children").toList().map { it.asString() }.filterNot { it.startsWith(".") })
        assertEquals(folder.parent.toString(), dirs.get("parent").asString())
        assertEquals("Error: Folder not found", console.run("""listDirs {"path":"$folder/nope"}"""))
    }

    @Test
    fun `a new project folder is made with git init, and a bad name or a non-empty folder is refused`() {
        val parent = Files.createTempDirectory("projects")
        // The name is trimmed, so " shop " becomes the folder shop, and git init gives it a .git.
        console.run("""createProjectFolder {"parent":"$parent","name":" shop "}""")
        assertTrue(parent.resolve("shop/.git").exists())
        assertEquals("Error: A project's name cannot have / \\ : or control characters in it.", console.run("""createProjectFolder {"parent":"$parent","name":"a/b"}"""))
        parent.resolve("full").createDirectories().resolve("f").writeText("x")
        assertEquals("Error: ${parent.resolve("full")} already has files in it. Choose another name.", console.run("""createProjectFolder {"parent":"$parent","name":"full"}"""))
    }

    @Test
    fun `the code panel's tree and file bytes, refusing paths outside, large files and binary files`() {
        val tree = console.json("getTree {}").get("files").toList().map { it.asString() }
        assertTrue("src/shop/Order.kt" in tree && "README.md" in tree, tree.toString())
        assertFalse(tree.any { it.startsWith("ignored/") }, tree.toString())
        assertEquals("\"${folder.resolve("src/shop/Order.kt").toUri()}\"", console.run("""resolvePath {"relativePath":"src/shop/Order.kt","generated":false}"""))
        val bytes = Base64.getDecoder().decode(console.json("""readFileBytes {"relativePath":"src/shop/Order.kt"}""").asString())
        assertEquals(folder.resolve("src/shop/Order.kt").readText(), String(bytes))
        // The path goes out through the folder's parent and back in, then up twice: it resolves to
        // etc/passwd beside the folder, outside it, so the read is refused.
        assertEquals("Error: File unavailable", console.run("""readFileBytes {"relativePath":"../${folder.fileName}/src/../../etc/passwd"}"""))
        // 3,000,000 bytes is past the 2 MB limit by any reading of MB.
        folder.resolve("big.txt").writeText("x".repeat(3_000_000))
        assertEquals("Error: File is larger than 2 MB", console.run("""readFileBytes {"relativePath":"big.txt"}"""))
        // NUL bytes in the content make it count as binary.
        folder.resolve("bin.dat").writeBytes(byteArrayOf(0, 1, 2, 3))
        assertEquals("Error: Binary file", console.run("""readFileBytes {"relativePath":"bin.dat"}"""))
    }

    @Test
    fun `the cache registry reports and clears the file tree, revision overlays and cone partitions`() {
        fun entries() = console.json("reports {}").toList().map { it.get("name").asString() to it.get("entries").asInt() }
        // Clearing first gives a known start: one getTree then one getCone each add one entry, and
        // no other revision is asked for.
        console.run("""clear {"name":null}""")
        console.run("getTree {}")
        console.run("getCone {}")
        assertEquals(listOf("File tree" to 1, "Index at other revisions" to 0, "Index partitions" to 1), entries())
        // Clearing everything answers "true" and empties all three caches.
        assertEquals("true", console.run("""clear {"name":null}"""))
        assertEquals(listOf("File tree" to 0, "Index at other revisions" to 0, "Index partitions" to 0), entries())
    }

    @Test
    fun `a coding agent process working inside the folder is printed as an agents event, active while it uses the processor`() {
        val bin = Files.createTempDirectory("agents").resolve("codex")
        // The shell is copied under the name that the expected id below gives, so the scan
        // recognises it as an agent.
        Files.copy(Path.of("/bin/sh"), bin)
        val from = console.printed.size
        // The busy loop keeps a processor busy, and the working directory is inside the folder.
        val agent = ProcessBuilder(bin.toString(), "-c", "while :; do :; done").directory(folder.resolve("src").toFile()).start()
        // printed grows on another thread, so the copy is taken while holding its lock; only
        // agents events for this process's pid are kept.
        fun printed() = synchronized(console.printed) { console.printed.drop(from) }.filter { it.startsWith("event: agents ") }
            .flatMap { Json.mapper.readTree(it.removePrefix("event: agents ")).toList() }.filter { it.get("pid").asLong() == agent.pid() }
        try {
            eventually("the agent is printed") { printed().isNotEmpty() }
            val first = printed().first()
            // The first report must find the process inside the project but not yet active.
            assertEquals(listOf("codex", "true", "false"), listOf("id", "inProject", "active").map { first.get(it).asString() })
            assertEquals(folder.resolve("src").toString(), first.get("cwd").asString())
            // Only later samples, once its processor use is measured, mark it active.
            eventually("the agent is active") { printed().last().get("active").asBoolean() }
        } finally {
            agent.destroyForcibly()
        }
    }

    @Test
    fun `the watch is asked of the desktop app, which alone then reports changes, and its changes and everything messages re-index`() {
        // On open, the main console asked the desktop app to watch its folder.
        assertTrue(console.printed.any { it.startsWith("wtfcode-watch ") && "\"watch\":\"$folder\"" in it }, console.printed.toString())
        val small = gitFolder(mapOf("src/A.kt" to "package a\n\nclass A\n"))
        Console().use { desk ->
            val answer = thread {
                eventually("the watch request") { synchronized(desk.printed) { desk.printed.any { it.startsWith("wtfcode-watch ") && "\"watch\":\"$small\"" in it } } }
                desk.run("""{"type":"watching","root":"$small","device":"d1"}""")
            }
            desk.open(small, awaitWatch = false)
            answer.join()
            small.resolve("src/B.kt").writeText("package a\n\nclass Bee\n")
            // Past the 2 s in which an unanswered watch hands over to the native watcher.
            Thread.sleep(3_000)
            // With the watch answered, no native watcher runs, so the new file stays unindexed
            // until the desktop app reports it.
            assertContains(desk.run("""find_symbol {"name":"Bee"}"""), "Nothing declared")
            // A changes message with a created event for B.kt makes the console index it.
            desk.run("""{"type":"changes","root":"$small","events":[{"path":"$small/src/B.kt","kind":"created"}],"upTo":5}""")
            eventually("Bee indexed from the desktop's change") { "class Bee" in desk.run("""find_symbol {"name":"Bee"}""") }
            small.resolve("src/C.kt").writeText("package a\n\nclass Cee\n")
            // An everything message makes the console re-index the whole folder, which picks up
            // C.kt though no event named it.
            desk.run("""{"type":"everything","root":"$small","reason":"lost"}""")
            eventually("Cee indexed after everything") { "class Cee" in desk.run("""find_symbol {"name":"Cee"}""") }
        }
    }

    @Test
    fun `a watch stopped while it waits for the desktop app's answer does not fall back to the native watcher`() {
        val heard = Collections.synchronizedList(mutableListOf<Heard>())
        val sent = CountDownLatch(1)
        // The sender callback releases the latch when the watch request goes out; answerMs sets
        // how long an unanswered watch waits.
        DesktopEvents({ sent.countDown() }, answerMs = 1_000).use { events ->
            val waiting = thread { events.watch(folder, null, IgnoreRules(folder)) { heard += it } }
            sent.await()
            // Stopping before any answer must end the wait without starting the native watcher, so
            // nothing is ever heard.
            events.stop()
            waiting.join()
            assertEquals(emptyList(), heard.toList())
        }
    }

    companion object {
        /**
         * .gitignore excludes ignored/, and Legacy.kt exists only to be deleted by the watch test.
         */
        val FILES = mapOf(
            ".gitignore" to "ignored/\n",
            "ignored/Secret.kt" to "package shop\n\nclass Hidden\n",
            "src/shop/Order.kt" to "package shop\n\nclass Order {\n    fun total(): Int = 1\n}\n",
            "src/shop/Pay.kt" to "package shop\n\nclass Pay {\n    fun charge(): Int = 1\n}\n",
            "src/shop/Legacy.kt" to "package shop\n\nclass Legacy\n",
            "README.md" to "# Shop\n",
        )
    }
}
