/*
 * Runs one directory watcher at a time and turns its events into Heard values for the caller.
 * watch first stops any earlier watcher. It then builds a new one around an IgnoreAwareTreeVisitor
 * with library hashing off and starts it asynchronously on an interruptible IO-dispatcher
 * executor. Right after that it reports Heard.Everything, because nothing tells it what changed
 * before. stop can be repeated; close also cancels the scope, after which launched tasks no longer
 * run.
 */
package app.index

import com.altatix.workspace.watch.Heard
import com.altatix.workspace.watch.WatchMark
import io.methvin.watcher.DirectoryChangeEvent
import io.methvin.watcher.DirectoryWatcher
import io.methvin.watchservice.MacOSXListeningWatchService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.slf4j.helpers.NOPLogger
import java.nio.file.Path
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/**
 * [FileWatcher] built on [DirectoryWatcher]. On macOS it listens through the native
 * [MacOSXListeningWatchService] and reports the real changed path.
 */
class WorkspaceWatcher : FileWatcher {

    /**
     * SupervisorJob keeps one failed task from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val watcher = AtomicReference<DirectoryWatcher?>(null)
    /**
     * runInterruptible lets cancelling the scope interrupt a blocking watch loop.
     */
    private val executor =
        Executor { command -> scope.launch { runInterruptible { command.run() } } }

    override fun watch(
        path: Path,
        baseline: WatchMark?,
        rules: IgnoreRules,
        onChange: (Heard) -> Unit,
    ) {
        stop()

        val visitor = IgnoreAwareTreeVisitor(path, rules)
        val builder = DirectoryWatcher.builder()
            .path(path)
            .fileHashing(false)
            .fileTreeVisitor(visitor)
        if (isMacOs) {
            builder.watchService(
                MacOSXListeningWatchService(
                    object : MacOSXListeningWatchService.Config {
                        override fun latency(): Double = 0.02

                        // The native service hashes with the visitor's hasher, so excluded files
                        // yield no hash.
                        override fun fileHasher() = visitor.hasher

                        override fun fileLevelEvents(): Boolean = true

                        override fun fileTreeVisitor() = visitor
                    },
                ),
            )
        }
        val directoryWatcher = builder
            .logger(NOPLogger.NOP_LOGGER)
            .listener { event -> event.toHeard()?.let(onChange) }
            .build()

        // Stored before starting, so a stop that arrives during startup can close it.
        watcher.set(directoryWatcher)
        directoryWatcher.watchAsync(executor)
        onChange(
            Heard.Everything(
                if (baseline != null) {
                    "This watcher cannot say what changed while the app was closed."
                } else {
                    "This watcher cannot say what changed before it started."
                },
            ),
        )
    }

    override fun stop() {
        // getAndSet makes each watcher get closed once, even if stop is called repeatedly or
        // concurrently.
        val active = watcher.getAndSet(null) ?: return
        runCatching { active.close() }
    }

    override fun close() {
        stop()
        scope.cancel()
    }

    private fun DirectoryChangeEvent.toHeard(): Heard? {
        if (eventType() == DirectoryChangeEvent.EventType.OVERFLOW) {
            return Heard.Everything("The operating system dropped events.")
        }
        // Events without a path are dropped.
        val changed = path() ?: return null
        // Any type other than CREATE or DELETE, such as MODIFY, is reported as modified.
        val reason = when (eventType()) {
            DirectoryChangeEvent.EventType.CREATE -> "created"
            DirectoryChangeEvent.EventType.DELETE -> "deleted"
            else -> "modified"
        }
        return Heard.Change(changed.toAbsolutePath().normalize(), reason, isDirectory())
    }

    private companion object {
        /**
         * Computed once per class load; a missing os.name property yields false.
         */
        val isMacOs: Boolean = run {
            val name = System.getProperty("os.name").orEmpty().lowercase()
            name.contains("mac") || name.contains("darwin")
        }
    }
}
