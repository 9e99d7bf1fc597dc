/*
 * Watches the folder that rootProvider names and turns watcher notifications into folder-relative
 * change records, grouped into short batches before they reach the change log and onChanged. Two
 * coroutines share one IO scope. The batch collector starts at construction and drains an
 * unbounded event channel. The watch loop, launched once by start, resolves the root again every
 * second or on requestFlush, and restarts the watcher when the root changes. Watcher callbacks
 * only filter events and queue them; merging, stamping, the transform and the callbacks all run on
 * the collector. close cancels both coroutines and stops the watcher.
 */
package app.index

import com.altatix.client.response.FileChangeResponse
import com.altatix.sourceparser.Language
import com.altatix.workspace.watch.Heard
import com.altatix.workspace.watch.WatchMark
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.time.Duration.Companion.milliseconds

/**
 * minDelayMs is the quiet gap that closes a batch and maxDelayMs is its longest window. Whatever
 * markProvider returns for a root is handed to the watcher when watching starts, and onMarked
 * receives the latest mark the watcher reports.
 */
class FileChangeFeed(
    private val rootProvider: () -> Path?,
    private val changeLog: ChangeLog,
    private val onChanged: (Set<String>?) -> Unit = { },
    private val minDelayMs: Long = 50,
    private val maxDelayMs: Long = minDelayMs * 5,
    private val transform: (FileChangeResponse) -> FileChangeResponse = { it },
    private val watcher: FileWatcher = WorkspaceWatcher(),
    private val markProvider: (Path) -> WatchMark? = { null },
    private val onMarked: (Path, WatchMark) -> Unit = { _, _ -> }
) : AutoCloseable {
    // Changes and marks travel through one channel, so their order is kept between the watcher and
    // the collector.
    private sealed interface Event {
        class ResponseEvent(val response: FileChangeResponse) : Event
        class MarkEvent(val path: Path, val mark: WatchMark) : Event
    }

    // A SupervisorJob keeps a failure in one coroutine from cancelling the other.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The channel is unbounded, so trySend from the watcher callback drops nothing while the
    // channel is open.
    private val events = Channel<Event>(Channel.UNLIMITED)
    private val flushes = Channel<Unit>(Channel.CONFLATED)
    // Guards start, so a second call does not launch a second watch loop.
    private val started = AtomicBoolean(false)

    // Written by the watch loop and by close and read from other threads. It is non-null only
    // while its root is being watched.
    @Volatile
    var watchedRoot: RootPath? = null
        private set

    init {
        scope.launch { collectBatches() }
    }

    fun start() {
        if (!started.compareAndSet(false, true)) return
        scope.launch { runWatchLoop() }
    }

    fun requestFlush() {
        flushes.trySend(Unit)
    }

    private suspend fun runWatchLoop() {
        var activeRoot: Path? = null
        try {
            while (true) {
                try {
                    // runInterruptible lets cancellation interrupt the blocking toRealPath call
                    // instead of waiting for it to return.
                    val root = runInterruptible { resolveRoot() }
                    // The new root is compared by value with the last one, so the watcher restarts
                    // only when the real path differs. A root that vanishes resolves to null and
                    // stops the watching.
                    if (root != activeRoot) {
                        activeRoot = root
                        // The watched root is cleared before switching roots and is set again only
                        // after watchPath returns, so readers never see a root that is not being
                        // watched.
                        watchedRoot = null
                        // Failures when stopping are ignored, so a broken old watch cannot block
                        // the switch to the new root.
                        runCatching { watcher.stop() }
                        if (root != null) {
                            val rules = WatchFilter(root)
                            runInterruptible { watchPath(root, rules) }
                            watchedRoot = RootPath(root)
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so the generic catch below never swallows cancellation.
                    throw e
                } catch (e: Exception) {
                    // a failed round is skipped; polling goes on
                    // and the next round watches the root again
                    activeRoot = null
                }
                // Polls once a second or sooner on requestFlush. The conflated channel folds many
                // flush requests into one wakeup.
                withTimeoutOrNull(1000.milliseconds) { flushes.receive() }
            }
        } finally {
            // Also runs on cancellation, so the watcher is stopped whenever the loop ends.
            watchedRoot = null
            runCatching { watcher.stop() }
        }
    }

    // toRealPath resolves symlinks and fails on a missing path. That gives a null root, which
    // stops watching.
    private fun resolveRoot(): Path? = rootProvider()?.let { path ->
        runCatching { path.toRealPath() }.getOrNull()
    }

    private fun watchPath(root: Path, rules: WatchFilter) {
        watcher.watch(root, markProvider(root), rules) { heard ->
            when (heard) {
                is Heard.Everything -> {
                    // An Everything notice skips batching: the change log is invalidated and
                    // onChanged receives null directly inside the callback.
                    changeLog.invalidate()
                    onChanged(null)
                }

                is Heard.Change -> handleEvent(root, rules, heard)
                is Heard.UpTo -> {
                    // A mark is queued behind the changes heard before it, so onMarked sees the
                    // mark only after those changes have been dispatched.
                    events.trySend(Event.MarkEvent(root, heard.mark))
                }
            }
        }
    }

    private fun handleEvent(
        root: Path,
        rules: WatchFilter,
        ev: Heard.Change
    ) {
        val rel = runCatching {
            // For example, root /w and event /w/src/a.kt give src/a.kt. An event at /x/b
            // relativizes to ../x/b and is dropped below.
            root.relativize(ev.path.toAbsolutePath().normalize())
        }.getOrNull() ?: return

        // Drops the root itself (empty path) and anything outside it (leading "..").
        val relPath = rel.toString().takeUnless { it.isEmpty() || rel.startsWith("..") }
            ?.let { rel } ?: return

        // A true result means the path is excluded and the event is dropped.
        if (ChangeFilter.isExcluded(relPath, ev.directory)) return

        // A .gitignore change reloads the rules and is not itself tested against them, so it still
        // reaches the batch.
        if (relPath.fileName.toString() == ".gitignore") {
            rules.reload()
        } else {
            val absolutePath = root.resolve(relPath)
            if (rules.excludes(absolutePath, ev.directory)) return
        }

        // Directory "modified" events are dropped, but only after a .gitignore change has reloaded
        // the rules.
        if (ev.directory && ev.kind == "modified") return

        // joinToString("/") gives forward slashes whatever the platform's separator is.
        val response = FileChangeResponse(
            path = relPath.joinToString("/"),
            kind = ev.kind,
            directory = ev.directory
        )
        // Once close has closed the channel, this send fails and the change is lost.
        events.trySend(Event.ResponseEvent(response))
    }

    private fun mergeChange(
        acc: MutableMap<String, FileChangeResponse>,
        change: FileChangeResponse
    ) {
        // Folds repeated events for one path. Created followed by modified stays created. Any
        // other pair keeps the later kind, so created followed by deleted becomes deleted. The
        // directory flag stays set once any event sets it.
        val prev = acc[change.path]
        if (prev == null) {
            acc[change.path] = change
        } else {
            val kind =
                if (prev.kind == "created" && change.kind == "modified") prev.kind else change.kind
            acc[change.path] = change.copy(kind = kind, directory = prev.directory || change.directory)
        }
    }

    private suspend fun collectBatches() {
        while (true) {
            // A LinkedHashMap keeps each path at its first-seen position while later events
            // replace the value.
            val batch = LinkedHashMap<String, FileChangeResponse>()
            // only the latest mark of a batch is reported, after the batch is dispatched
            var pendingMark: Event.MarkEvent? = null
            fun handle(event: Event) {
                when (event) {
                    is Event.ResponseEvent -> mergeChange(batch, event.response)
                    is Event.MarkEvent -> pendingMark = event
                }
            }

            // Suspends until the first event arrives, so an idle feed does no timed waiting.
            handle(events.receive())

            // A batch closes after minDelayMs with no events, or once the window since its first
            // event has passed. With 50 and 250, a steady stream is cut at 250 ms.
            val window = max(minDelayMs, maxDelayMs)
            val deadline = System.nanoTime() + window * 1_000_000L
            while (true) {
                // Each wait is capped at minDelayMs and at the time left before the deadline. For
                // example, 20 ms before the deadline the wait is 20 ms, not 50.
                val remaining = ((deadline - System.nanoTime()) / 1_000_000L).coerceAtMost(minDelayMs)
                if (remaining <= 0L) break
                val ev = withTimeoutOrNull(remaining.milliseconds) { events.receive() } ?: break
                handle(ev)
            }
            // Takes events already queued without waiting, so they join this batch.
            while (true) {
                val ev = events.tryReceive().getOrNull() ?: break
                handle(ev)
            }
            // Changes are dispatched before the mark is reported, so a reported mark covers only
            // changes that were already passed on.
            dispatchChanges(batch)

            pendingMark?.let { mark ->
                runCatching { onMarked(mark.path, mark.mark) }
            }
        }
    }

    private suspend fun dispatchChanges(
        batch: Map<String, FileChangeResponse>
    ) {
        if (batch.isEmpty()) return
        val now = System.currentTimeMillis()
        // Every change in a batch gets the same timestamp.
        fun stamp(change: FileChangeResponse): FileChangeResponse {
            val stamped = change.copy(timestamp = now)
            // If transform throws, the stamped change is used unchanged.
            return runCatching { transform(stamped) }.getOrDefault(stamped)
        }

        // Runs the transform in interruptible mode, so cancelling the scope can interrupt a
        // blocking transform.
        val stamped = runInterruptible { batch.values.map { stamp(it) } }

        // The change log receives every change. onChanged only sees those ChangeFilter accepts.
        changeLog.append(stamped)

        val accepted = stamped.filter { ChangeFilter.accepts(it) }
        if (accepted.isEmpty()) return

        // Failures in onChanged are swallowed, so the collector loop keeps running.
        runCatching {
            // A directory or .gitignore change is reported as null, asking for a full refresh
            // instead of a path set.
            val needsFullRefresh = accepted.any { it.directory || it.path.substringAfterLast('/') == ".gitignore" }
            onChanged(if (needsFullRefresh) null else accepted.map { it.path }.toSet())
        }
    }

    companion object ChangeFilter {
        /**
         * Returns true for directories, `.gitignore` and files of a known language.
         */
        fun accepts(change: FileChangeResponse): Boolean {
            val fileName = change.path.substringAfterLast('/')
            // Language detection sees only the file name, with an empty text sample.
            return change.directory || fileName == ".gitignore" || Language.detect(fileName) { "" } != null
        }

        fun isIgnoredPath(path: Path): Boolean {
            return path.any { ExcludedNames.names().contains(it.toString()) } || isIgnoredName(path.fileName.toString())
        }

        /**
         * A directory is excluded when any of its segments, its own included, is an excluded name.
         * A file is excluded by its own name or by any parent segment. names() leaves out .git, so
         * changes under .git still pass this check.
         */
        fun isExcluded(path: Path, isDirectory: Boolean): Boolean = when {
            isDirectory -> isIgnoredPath(path)
            isIgnoredName(path.fileName.toString()) -> true
            else -> path.parent?.any { ExcludedNames.names().contains(it.toString()) } ?: false
        }

        fun isIgnoredName(name: String): Boolean {
            return name.endsWith(".ems-tmp") || name == ".DS_Store"
        }
    }

    override fun close() {
        // Cancelling the scope runs the finally block of runWatchLoop, which stops the watcher.
        scope.cancel()
        // Cleared here as well, because cancel does not wait for the loop's finally block to run.
        watchedRoot = null
        // Closing the channel makes later sends fail, so callbacks that arrive late queue nothing.
        events.close()
        runCatching { watcher.close() }
    }
}
