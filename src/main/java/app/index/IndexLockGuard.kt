package app.index

import com.altatix.process.ProcessExecutor
import com.altatix.process.ProcessRunner
import com.altatix.process.ProcessSpec
import com.altatix.workspace.IndexClaim
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds

/**
 * [timeout] bounds the release request, each wait for a process to exit, and the lsof call gets
 * its own 3 seconds.
 */
internal class IndexLockGuard(
    private val timeout: Duration = Duration.ofSeconds(5),
    private val httpClient: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build(),
) {
    /**
     * Release the index's search writer locks.
     *
     * A live claim that names a release endpoint is first asked over HTTP to let go of the index.
     * Otherwise the processes holding the lock files are terminated, forcibly if they outlive
     * [timeout]. Throws when no holder other than this process is found.
     */
    fun releaseIndexHolders(indexDir: Path) {
        val self = ProcessHandle.current().pid()
        val claim = IndexClaim.read(indexDir)?.takeIf { it.live() }

        // Ask the claiming process to release the index itself; only fall through to signalling
        // when it has no release endpoint or doesn't answer with success.
        if (claim?.release != null && releaseClaim(claim)) return

        // Signal fallback: find the lock files' holders with lsof and terminate only processes
        // that are not this one. When lsof can't tell, fall back to the claim's pid.
        val searchHolders = findLockHolders(indexDir.resolve("search").resolve("write.lock"))
        val tantivyHolders = findLockHolders(indexDir.resolve("search-tantivy").resolve(".tantivy-writer.lock"))
        val holders =
            if (searchHolders == null && tantivyHolders == null) {
                // The claim's pid is used only when lsof gave no answer for either lock. An empty
                // lsof result counts as an answer, so the claim's pid isn't consulted then and the
                // 409 below is thrown.
                listOfNotNull(claim?.pid)
            } else {
                (searchHolders.orEmpty() + tantivyHolders.orEmpty()).distinct()
            }
        // This process is never signalled, even when it holds a lock itself.
        val candidates = holders.filterNot { it == self }
        if (candidates.isEmpty()) {
            throw ToolException(
                status = 409,
                message = "This folder's index is held by this app itself. Close its other window, or restart the app.",
                code = "INDEX_IN_USE",
            )
        }
        candidates.forEach(::terminateProcess)
    }

    private fun releaseClaim(claim: IndexClaim): Boolean =
        runCatching {
            val request =
                HttpRequest
                    .newBuilder(URI.create(claim.release!!))
                    .timeout(timeout)
                    .header("X-Wtfcode-Release", claim.token)
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build()
            val status = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
            // Only a 2xx counts as released; a bad URI, timeout or send error gives false and
            // falls through to signalling.
            status in 200..299
        }.getOrDefault(false)

    private fun terminateProcess(pid: Long) {
        // A pid that has already exited is skipped.
        val handle = ProcessHandle.of(pid).orElse(null) ?: return
        handle.destroy()
        // Polite termination first; if the process outlives [timeout], it's killed forcibly and
        // waited on once more, and that outcome is ignored.
        if (
            runCatching { handle.onExit().get(timeout.toMillis(), TimeUnit.MILLISECONDS) }
                .isSuccess
        ) {
            return
        }
        handle.destroyForcibly()
        runCatching { handle.onExit().get(timeout.toMillis(), TimeUnit.MILLISECONDS) }
    }

    /** The PIDs that hold [lockFile] open per `lsof`, or null when it's unavailable/fails. */
    private fun findLockHolders(lockFile: Path): List<Long>? {
        // Only these fixed locations are tried, not PATH.
        val lsof = lsofPaths.map { Path.of(it) }.firstOrNull { Files.isExecutable(it) } ?: return null
        return runCatching {
            val result =
                ProcessExecutor.execute(
                    ProcessRunner(),
                    ProcessSpec(listOf(lsof.toString(), "-t", lockFile.toString())),
                    timeout = 3.seconds,
                )
            // `-t` prints bare PIDs one per line; blank or non-numeric lines are dropped.
            result.output.lines().mapNotNull { it.trim().toLongOrNull() }.distinct()
        }.getOrNull()
    }

    companion object {
        private val lsofPaths = listOf("/usr/sbin/lsof", "/usr/bin/lsof")
    }
}
