package com.altatix.workspace.watch

import com.altatix.client.Json
import app.index.IgnoreRules
import app.index.FileWatcher
import app.index.WorkspaceWatcher
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * File events delivered by the desktop app over its socket.
 *
 * A watch is sent as a `wtfcode-watch` request. The desktop confirms it with
 * `watching`, which carries the device the marks belong to, and then reports
 * `replayed`, `changes` and `everything` messages for that root.
 *
 * If the desktop does not confirm within [answerMs], the [fallback] watcher
 * takes over and the listener is told to index everything.
 */
class DesktopEvents(
    private val send: (String) -> Unit,
    private val fallback: FileWatcher = WorkspaceWatcher(),
    private val answerMs: Long = 2_000,
) : FileWatcher {
    private data class Request(val watch: String?, val since: Long?, val device: String?)

    private class PendingWatch(val path: Path, val listener: (Heard) -> Unit) {
        val latch = CountDownLatch(1)
        @Volatile var device: String? = null
    }

    private val pending = AtomicReference<PendingWatch?>(null)

    override fun watch(path: Path, since: WatchMark?, rules: IgnoreRules, listener: (Heard) -> Unit) {
        // Clears any earlier watch first, so the desktop and the fallback never both report for an
        // old root.
        stop()
        val p = PendingWatch(path, listener)
        // Set before sending, so a fast `watching` reply already finds this watch.
        pending.set(p)
        send("wtfcode-watch " + Json.write(Request(path.toString(), since?.id, since?.device)))
        // True only once `watching` arrived for this root; then the desktop alone reports and the
        // fallback stays idle.
        if (p.latch.await(answerMs, TimeUnit.MILLISECONDS)) return
        // The desktop never answered this watch: fall back to native events,
        // then report that the mark is gone so the caller indexes everything.
        // A stop or a newer watch meanwhile has taken this one's place: nothing falls back.
        if (!pending.compareAndSet(p, null)) return
        // The desktop's mark means nothing to the fallback, so it starts with no mark.
        fallback.watch(path, null, rules, listener)
        listener(Heard.Everything("The desktop app did not answer."))
    }

    /** Handles one message from the desktop app for the pending watch. */
    fun handleMessage(text: String) {
        val event = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return
        if (!event.isObject) return
        val p = pending.get() ?: return
        // Drops late messages meant for an earlier root.
        if (event.str("root") != p.path.toString()) return

        when (event.str("type")) {
            "watching" -> {
                // Only the device is answered here; the mark follows in `replayed`.
                p.device = event.str("device")
                // Releases the waiting watch; a repeated `watching` leaves the count at zero.
                p.latch.countDown()
            }
            "replayed" -> event.mark(p)?.let { p.listener(Heard.UpTo(it)) }
            "changes" -> {
                val events = event["events"]
                if (events != null) {
                    for (change in events) {
                        val file = change.str("path") ?: continue
                        p.listener(
                            Heard.Change(
                                Path.of(file),
                                change.str("kind") ?: "modified",
                                change["dir"]?.asBoolean() ?: false,
                            ),
                        )
                    }
                }
                // The mark is reported after the changes it covers.
                event.mark(p)?.let { p.listener(Heard.UpTo(it)) }
            }
            "everything" -> {
                p.listener(
                    Heard.Everything(
                        event.str("reason") ?: "The desktop app could not say what changed.",
                    ),
                )
            }
        }
    }

    /** Reads the `upTo` mark, using the watch's device when the message names none. */
    private fun JsonNode.mark(p: PendingWatch): WatchMark? {
        // A device named in the message wins over the one from `watching`; with neither, no mark
        // is reported.
        val device = str("device") ?: p.device ?: return null
        val upTo = get("upTo")
        // A value such as 3.5 or "3" gives no mark.
        if (upTo == null || !upTo.isIntegralNumber) return null
        return WatchMark(upTo.asLong(), device)
    }

    private fun JsonNode.str(field: String): String? = get(field)?.takeIf { it.isString }?.asString()

    override fun stop() {
        if (pending.getAndSet(null) != null) {
            // All-null fields ask the desktop to stop; sent only while a watch was pending.
            send("wtfcode-watch " + Json.write(Request(null, null, null)))
        }
        fallback.stop()
    }

    override fun close() {
        stop()
        fallback.close()
    }

    companion object
}
