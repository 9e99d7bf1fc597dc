/*
 * Keeps one State per workspace, keyed by the folder's real path, holding the scanned topology,
 * the ids the user excluded and the active scope. The first query on a root runs the scan.
 * invalidate rereads one repository in place, and rescan swaps in a new topology while keeping the
 * exclusions and the active scope.
 */
package app.index

import com.altatix.git.scope.WorkspaceTopology
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The repositories of each open workspace, scanned once and kept: which are tracked (all of them
 * until the user excludes one), and which one was explicitly activated.
 */
class RepoScanner(private val scan: (Path) -> WorkspaceTopology = RepoTopologyFactory::scan) {
    /** The repository explicitly activated in a workspace. */
    data class Scope(val id: String)

    private class State(@Volatile var topology: WorkspaceTopology) {
        val excluded: MutableSet<String> = ConcurrentHashMap.newKeySet()
        @Volatile var active: Scope? = null
    }

    private val states = ConcurrentHashMap<Path, State>()

    fun topology(root: Path): WorkspaceTopology = stateOf(root).topology

    /** The repositories' folders ("" = the root). */
    fun repositoryDirs(root: Path): List<String> = topology(root).dirs

    fun discoveredRepoIds(root: Path): Set<String> = topology(root).dirs.toSet()

    fun trackedRepoIds(root: Path): Set<String> {
        val state = stateOf(root)
        return state.topology.dirs.filterTo(LinkedHashSet()) { it !in state.excluded }
    }

    fun activeScope(root: Path): Scope? = stateOf(root).active

    /** Makes [repoId] the workspace's active repository; throws [IllegalArgumentException] for an unknown id. */
    fun activate(root: Path, repoId: String) {
        val state = stateOf(root)
        // Only an id in the current topology is accepted; it is also un-excluded and reread before
        // it becomes active.
        require(repoId in state.topology.dirs) { "No repository at $repoId in this folder." }
        state.excluded.remove(repoId)
        invalidate(root, repoId)
        state.active = Scope(repoId)
    }

    fun include(root: Path, repoId: String) {
        stateOf(root).excluded.remove(repoId)
    }

    fun exclude(root: Path, repoId: String) {
        stateOf(root).excluded.add(repoId)
    }

    /** Reads one repository's metadata again after its index or refs changed. */
    fun invalidate(base: Path, repoId: String) {
        // A workspace that was never queried has no state and is not scanned here.
        val state = states[keyOf(base)] ?: return
        // Locking the state keeps two rereads from overwriting each other's copy of the list.
        synchronized(state) {
            val repos = state.topology.repos
            val repo = repos.firstOrNull { it.id == repoId } ?: return
            val fresh = RepoTopologyFactory.reread(keyOf(base), repo, repos)
            state.topology = state.topology.copy(repos = repos.map { if (it.id == repoId) fresh else it })
        }
    }

    /** Scans the workspace again, keeping the user's choices. */
    fun rescan(base: Path): WorkspaceTopology {
        val key = keyOf(base)
        val fresh = scan(key)
        // compute keeps an existing State, so exclusions and the active scope carry over, even for
        // repositories the new scan no longer finds.
        states.compute(key) { _, old -> (old ?: State(fresh)).also { it.topology = fresh } }
        return fresh
    }

    private fun stateOf(root: Path): State {
        val key = keyOf(root)
        // The plain get avoids computeIfAbsent once a state exists; computeIfAbsent runs the scan
        // at most once per key.
        return states[key] ?: states.computeIfAbsent(key) { State(scan(it)) }
    }

    private fun keyOf(root: Path): Path = runCatching { root.toRealPath() }.getOrElse { root.toAbsolutePath().normalize() }
}
