/*
 * Polls the operating system's process list for known coding-agent programs, remembers each
 * matching process by pid, and reports them against the current project root. The loop launched by
 * start calls refresh every two seconds. Refresh rebuilds the pid map and then publishes the
 * filtered list to the state flow. getResponses and getResponseSnippet read the same map snapshot
 * and treat a process as active when its CPU time last jumped within activeWindowMs. Process
 * listing and working-directory lookup go through ProcessSource, so another source can be
 * supplied.
 */
package com.altatix.workspace.watch

import app.index.ResponseHistory
import com.altatix.client.response.AgentResponse
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DefaultAgentWatcher(
    private val rootProvider: () -> Path?,
    private val processSource: ProcessSource = ProcessSource.defaultSource(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val activeWindowMs: Long = 12_000L,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ResponseHistory {
    data class Proc(val pid: Long, val exe: String, val args: String, val cpu: Long)

    // The kind and cwd are fixed when the pid is first seen, and later polls only update cpu and
    // activeAt; an activeAt of 0 means no CPU jump has been observed yet.
    private data class Seen(val pid: Long, val kind: Kind, val cwd: Path?, val cpu: Long, val activeAt: Long)

    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // The map is replaced as a whole on each update, so readers see either the old snapshot or the
    // new one, never a partly built map.
    private val seenByPid = AtomicReference<Map<Long, Seen>>(emptyMap())
    private val started = AtomicBoolean(false)
    private val agents = MutableStateFlow<List<AgentResponse>>(emptyList())

    override fun getResponsesFlow(): StateFlow<List<AgentResponse>> = agents.asStateFlow()

    fun start() {
        /**
         * Only the first call launches the loop; later calls return at once.
         */
        if (!started.compareAndSet(false, true)) return

        scope.launch {
            while (isActive) {
                try {
                    // runInterruptible lets cancellation interrupt a blocking process listing, and
                    // the cancellation is rethrown to end the loop, while any other failure is
                    // swallowed so the next poll still runs.
                    runInterruptible { refresh() }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
                delay(2_000)
            }
        }
    }

    fun refresh() {
        updateSeen()
        agents.value = getResponses()
    }

    private fun updateSeen() {
        val root = rootProvider()
        // With no project root, every tracked process is forgotten.
        if (root == null) { seenByPid.set(emptyMap()); return }
        val matched = processSource.listProcesses()
            .mapNotNull { proc -> kinds.firstOrNull { it.matches(proc.exe, proc.args) }?.let { proc to it } }
            .sortedWith(compareBy({ it.first.cpu }, { -it.first.pid }))
        val current = seenByPid.get()
        val newPids = matched.filter { (proc) -> proc.pid !in current }.map { (proc) -> proc.pid }
        // Only pids not yet tracked need a cwd lookup, because Seen keeps its first cwd; the call
        // is skipped when nothing is new.
        val cwdByPid = if (newPids.isEmpty()) emptyMap() else processSource.cwdByPid(newPids)
        val now = clock()
        // Processes missing from this listing drop out, since the new map is built only from
        // matches. A new pid starts with its current cpu as baseline, so it is never marked active
        // on its first poll. For example, cpu going from 100_000_000 to 160_000_000 gives a
        // difference of 60_000_000, which sets activeAt to now.
        val nextSeen = matched.associate { (proc, kind) ->
            val old = current[proc.pid] ?: Seen(proc.pid, kind, cwdByPid[proc.pid], proc.cpu, 0L)
            // CPU time growing past this threshold since the last poll counts as activity
            val activeAt = if (proc.cpu - old.cpu > 50_000_000L) now else old.activeAt
            proc.pid to old.copy(cpu = proc.cpu, activeAt = activeAt)
        }
        seenByPid.set(nextSeen)
    }

    override fun getResponses(): List<AgentResponse> {
        val root = rootProvider() ?: return emptyList()
        // The root is resolved to its real path so it compares correctly with process working
        // directories; if resolution throws, nothing is reported.
        val realRoot = runCatching { root.toRealPath() }.getOrNull() ?: return emptyList()
        val now = clock()
        return seenByPid.get().values
            .filter { seen -> seen.isInProject(realRoot) || seen.kind.everywhere }
            .sortedWith(compareBy<Seen> { it.kind.id }.thenBy { it.pid })
            .map { seen ->
                AgentResponse(
                    seen.kind.id,
                    seen.kind.name,
                    seen.pid,
                    seen.cwd?.toString(),
                    now - seen.activeAt <= activeWindowMs,
                    seen.isInProject(realRoot),
                )
            }
    }

    // Picks kinds in this order: kinds active in the project; otherwise the single kind if all
    // in-project processes share one; otherwise active kinds marked everywhere. The pair is ids
    // joined by "+" and names joined by " or ", e.g. "codex+aider" to "Codex or Aider".
    override fun getResponseSnippet(now: Long): Pair<String, String>? {
        val root = rootProvider() ?: return null
        val realRoot = runCatching { root.toRealPath() }.getOrNull() ?: return null
        val allSeen = seenByPid.get().values
        val inProjectSeen = allSeen.filter { it.isInProject(realRoot) }

        val activeInProject = inProjectSeen.filter { now - it.activeAt <= activeWindowMs }
        val activeKinds = activeInProject.map { it.kind }.distinct()

        val reportedKinds = if (activeKinds.isNotEmpty()) {
            activeKinds
        } else {
            val idleInProject = inProjectSeen.map { it.kind }.distinct()
            if (idleInProject.size == 1) {
                listOf(inProjectSeen.first().kind)
            } else {
                allSeen.filter { it.kind.everywhere && now - it.activeAt <= activeWindowMs }
                    .map { it.kind }
                    .distinct()
            }
        }

        if (reportedKinds.isEmpty()) return null
        return reportedKinds.joinToString("+") { it.id } to reportedKinds.joinToString(" or ") { it.name }
    }

    // The cwd may lie inside the root or be an ancestor of it, but shallow directories are
    // excluded: with root /home/u/proj and cwd /home/u, nameCount is 2, so the result is false.
    private fun Seen.isInProject(realRoot: Path): Boolean =
        cwd != null && (cwd.startsWith(realRoot) || realRoot.startsWith(cwd)) && cwd.nameCount > 2

    override fun clear() {
        seenByPid.set(emptyMap())
        agents.value = emptyList()
    }

    // Cancels the polling loop; the flow keeps its last value.
    override fun close() { scope.cancel() }

    data class Kind(val id: String, val name: String, val everywhere: Boolean = false, val matches: (String, String) -> Boolean)

    interface ProcessSource {
        fun listProcesses(): List<Proc>
        fun cwdByPid(pids: List<Long>): Map<Long, Path?>

        companion object {
            fun defaultSource(): ProcessSource = DefaultProcessSource()
        }
    }

    companion object {
        val kinds = listOf(
            Kind("claude-code", "Claude Code") { exe, args ->
                matchesExecutable(exe, "claude") || containsAnyArg(args, "@anthropic-ai/claude-code")
            },
            Kind("codex-app", "Codex app", everywhere = true) { exe, args ->
                matchesExecutable(exe, "codex") && args.contains("app-server") && !args.contains("daemon")
            },
            Kind("codex", "Codex") { exe, args ->
                (matchesExecutable(exe, "codex") && !args.contains("app-server")) || containsAnyArg(args, "@openai/codex")
            },
            Kind("antigravity", "Antigravity") { exe, _ ->
                matchesExecutable(exe, "agy")
            },
            Kind("cursor-agent", "Cursor agent") { exe, _ ->
                matchesExecutable(exe, "cursor-agent")
            },
            Kind("aider", "Aider") { exe, args ->
                matchesExecutable(exe, "aider") || containsAnyArg(args, "/aider ", "-m aider")
            },
            Kind("copilot", "Copilot CLI") { exe, args ->
                matchesExecutable(exe, "copilot") || containsAnyArg(args, "@github/copilot/")
            },
            Kind("opencode", "OpenCode") { exe, _ ->
                matchesExecutable(exe, "opencode")
            },
        )

        /**
         * Compares the base name with anything from ".exe" onward removed, lowercased, e.g.
         * "/opt/tools/Codex.exe" becomes "codex".
         */
        private fun matchesExecutable(exe: String, vararg names: String): Boolean =
            names.contains(exe.substringAfterLast('/').substringBefore(".exe").lowercase())

        private fun containsAnyArg(args: String, vararg needles: String): Boolean =
            needles.any { args.contains(it) }
    }
}
