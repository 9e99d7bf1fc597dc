package app.index

import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections

/** The program as its console user drives it: one [Main] whose printed lines are kept. */
class Console(val data: Path = Files.createTempDirectory("index-data")) : AutoCloseable {
    val printed: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The data folder in force before this one, put back on close (a second Console must not move the first one's index). */
    private val previous: String? = System.setProperty("app.index.dataDir", data.toString())

    val main: Main = Main { printed += it }

    /**
     * Opens [folder]; gives every line printed meanwhile, events included. With [awaitWatch] it also waits (up to 10 s)
     * until the file watch is in place: the desktop app (nobody here) does not answer, the native watcher takes over.
     */
    fun open(folder: Path, awaitWatch: Boolean = true): List<String> = since {
        val from = printed.size
        runBlocking { main.open(folder) }
        val end = System.currentTimeMillis() + 10_000
        fun watching() = synchronized(printed) { printed.drop(from).any { it.startsWith("event: changes") && "\"reset\":true" in it } }
        while (awaitWatch && !watching() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** Runs one console [line]; gives what it printed, events and requests to the desktop app left out. */
    fun run(line: String): String =
        since { runBlocking { main.handle(line) } }.filterNot { it.startsWith("event: ") || it.startsWith("wtfcode-watch ") }.joinToString("\n")

    /** Runs a call whose result prints as JSON. */
    fun json(line: String): JsonNode = Json.mapper.readTree(run(line))

    fun since(action: () -> Unit): List<String> {
        val from = printed.size
        action()
        return synchronized(printed) { printed.drop(from) }
    }

    override fun close() {
        main.close()
        if (previous != null) System.setProperty("app.index.dataDir", previous)
    }
}

/** Waits up to 15 s for [check] to hold. */
fun eventually(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("not within 15 s: $what")
        Thread.sleep(100)
    }
}
