/*
 * Test harness that runs [Main] in-process and records every line it prints. It slices those
 * records per call, so each test sees only its own output. It also builds committed Git folders
 * for fixtures and polls conditions that settle asynchronously, such as the file watch.
 */
package app.index

import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** The program as its console user drives it: one [Main] whose printed lines are kept. */
class Console : AutoCloseable {
    /**
     * Synchronized because lines, events among them, may be added from other threads; reading it
     * needs the list's own lock.
     */
    val printed: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The folder of the indexes and projects.json: JGFT_CACHE_DIR, which the build sets for the tests. */
    val data: Path = Path.of(System.getenv("JGFT_CACHE_DIR"))

    val main: Main = Main { printed += it }

    /**
     * Opens [folder]; gives every line printed meanwhile, events included. With [awaitWatch] it also waits (up to 10 s)
     * until the file watch is in place: the desktop app (nobody here) does not answer, the native watcher takes over.
     * The feed names its root only after the start's last reset (the native watcher's, then the unanswered desktop's).
     */
    fun open(folder: Path, awaitWatch: Boolean = true): List<String> = since {
        runBlocking { main.open(folder) }
        val end = System.currentTimeMillis() + 10_000
        // Compared with the real path of [folder], since that is the form the watched root is
        // checked against.
        fun watching() = main.manager.projectWatcher.watchedRoot?.root == folder.toRealPath()
        // Polls every 50 ms; when the 10 s pass, it returns without failing.
        while (awaitWatch && !watching() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** Runs one console [line]; gives what it printed, events and requests to the desktop app left out. */
    fun run(line: String): String =
        since { runBlocking { main.handle(line) } }.filterNot { it.startsWith("event: ") || it.startsWith("wtfcode-watch ") }.joinToString("\n")

    /** Runs a call whose result prints as JSON. */
    fun json(line: String): JsonNode = Json.mapper.readTree(run(line))

    /**
     * Takes the count before [action], then copies under the lock whatever came after, including
     * lines other threads printed meanwhile.
     */
    fun since(action: () -> Unit): List<String> {
        val from = printed.size
        action()
        return synchronized(printed) { printed.drop(from) }
    }

    override fun close() = main.close()
}

/** A Git repository in a temporary folder holding [files], committed once. */
fun gitFolder(files: Map<String, String>): Path {
    val folder = Files.createTempDirectory("folder").toRealPath()
    for ((path, text) in files) {
        folder.resolve(path).also { it.parent.createDirectories() }.writeText(text)
    }
    // The author identity comes from -c options, so no user Git configuration is needed.
    for (command in listOf(listOf("init", "-q"), listOf("add", "-A"), listOf("-c", "user.email=t@t", "-c", "user.name=t", "commit", "-qm", "first"))) {
        ProcessBuilder(listOf("git") + command).directory(folder.toFile()).inheritIO().start().waitFor()
    }
    return folder
}

/** Waits up to 15 s for [check] to hold. */
fun eventually(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    // Checks every 100 ms and fails with an AssertionError naming [what] once 15 s have passed.
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("not within 15 s: $what")
        Thread.sleep(100)
    }
}
