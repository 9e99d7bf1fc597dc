package com.altatix.workspace.watch

import com.altatix.git.scope.WorkspaceTopology
import app.index.FileWatcher
import app.index.GitRepositories
import app.index.IgnoreRules
import app.index.RepoScanner
import app.index.RepoTopologyFactory
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.nio.file.Files
import java.nio.file.Path

/**
 * Turns Git's on-disk layout into typed [RefMoved] events.
 *
 * [watchRoot] keys everything off one question: is the root itself a single repository?
 *  - Yes: single-repo mode, one watch per git metadata directory (the git dir and,
 *    for linked worktrees, the common dir).
 *  - No: multi-repo mode, one watch on the root; events are routed to their
 *    repository through the workspace topology.
 *
 * On each change the affected repository's ref tips are re-read and [RefMoved] is
 * emitted for every ref whose SHA differs from the last observed one. A ref seen for
 * the first time is reported without a previous SHA.
 *
 * Watch and ref state are guarded by this object's monitor.
 */
class GitRefWatcher(
    private val repositories: GitRepositories,
    private val eventSources: () -> FileWatcher,
    private val scanner: RepoScanner?,
    private val onIndexChanged: (Path) -> Unit,
) : AutoCloseable {

    /** The watches currently in place, oldest first. */
    private val activeSources: MutableList<FileWatcher> = ArrayList()

    /**
     * No replay and a 256-event buffer that drops the oldest: tryEmit never suspends or fails, so
     * a slow collector loses the earliest moves, and a late subscriber sees only moves emitted
     * after it subscribed.
     */
    private val refEvents = MutableSharedFlow<RefMoved>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val refMoves: SharedFlow<RefMoved> = refEvents.asSharedFlow()

    private var root: Path? = null
    private var multiRepo = false
    private var topology: WorkspaceTopology? = null

    /** Last observed ref tips, per repo directory → (refPath → sha). */
    private val branchRefs = HashMap<String, HashMap<String, String?>>()

    /**
     * Start watching [p]. Resolves symlinks, takes the workspace topology, records the
     * current ref tips as a baseline and installs the watches. Replaces any prior
     * subscription — calling twice is equivalent to stop+start.
     */
    fun watchRoot(p: Path) {
        // Previous watches are closed even when the new root turns out unusable, which leaves the
        // watcher stopped.
        stopAll()
        val resolved = runCatching { p.toRealPath() }.getOrNull() ?: return
        val topo = scanner?.topology(resolved) ?: RepoTopologyFactory.scan(resolved)
        if (topo.repos.isEmpty()) return

        // Single-repo mode: the root itself is the repo (empty workspace-relative id).
        // Watch its git metadata directories directly.
        if (topo.repos.size == 1 && topo.repos.single().id.isEmpty()) {
            val gitRoots = findGitDirs(resolved) ?: return
            synchronized(this) {
                root = resolved
                multiRepo = false
                topology = topo
                branchRefs.clear()
                // The baseline is taken before any watch is installed, so the first event is
                // diffed against it and existing refs are not reported as new.
                branchRefs[""] = HashMap(refRevisions("", localRefNames("")))
                for (gitRoot in gitRoots) {
                    val src = eventSources()
                    activeSources.add(src)
                    src.watch(gitRoot, null, IgnoreRules(gitRoot)) { ev ->
                        onSingleRootEvent(gitRoot, ev)
                    }
                }
            }
            return
        }

        // Multi-repo mode: watch the root once and route by each repo's path suffix.
        synchronized(this) {
            root = resolved
            multiRepo = true
            topology = topo
            branchRefs.clear()
            // Small workspaces take their repo ids from the topology; larger ones ask the scanner.
            // Without a scanner, larger ones take them from the topology too.
            val repoIds = if (topo.repos.size <= 12) topo.repos.map { it.id } else scanner?.repositoryDirs(resolved) ?: topo.repos.map { it.id }
            for (repo in repoIds) {
                branchRefs[repo] = HashMap(refRevisions(repo, localRefNames(repo)))
            }
            val src = eventSources()
            activeSources.add(src)
            src.watch(resolved, null, IgnoreRules(resolved)) { ev ->
                onMultiRootEvent(resolved, ev)
            }
        }
    }

    fun stopAll() {
        val toClose: List<FileWatcher>
        synchronized(this) {
            root = null
            multiRepo = false
            topology = null
            toClose = activeSources.toList()
            activeSources.clear()
        }
        // Watches are stopped after the monitor is released, and each stop is wrapped on its own
        // so one failure does not leave the rest running.
        toClose.forEach { runCatching { it.stop() } }
    }

    override fun close() {
        stopAll()
    }

    private fun onSingleRootEvent(gitRoot: Path, ev: Heard) {
        when (ev) {
            is Heard.Everything -> emitRefChanges("", null)
            is Heard.Change -> {
                val rel = repoRelativePath(gitRoot, ev.path) ?: return
                // Same lock-file rule as route: only the renamed target counts.
                if (rel.endsWith(".lock")) return
                when {
                    rel == "index" -> onIndexChanged(root ?: return)
                    rel in rootFiles -> emitRefChanges("", null)
                    rel.startsWith("refs/") -> emitRefChanges("", rel)
                }
            }
            is Heard.UpTo -> {}
        }
    }

    private fun onMultiRootEvent(base: Path, ev: Heard) {
        when (ev) {
            is Heard.Everything -> resetRepo(base)
            is Heard.Change -> {
                val rel = repoRelativePath(base, ev.path) ?: return
                val routed = route(rel) ?: return
                when (routed.kind) {
                    GitEventKind.DOT_GIT_MARKER -> pruneTo(base)
                    GitEventKind.INDEX -> {
                        val canonical = resolveRepoDir(routed.repoDir) ?: return
                        // The scanner's cached view is invalidated before listeners are notified.
                        scanner?.invalidate(base, canonical)
                        // An empty canonical id means the root itself is the repository.
                        onIndexChanged(if (canonical.isEmpty()) base else base.resolve(canonical))
                    }
                    GitEventKind.WHOLE_REFS -> {
                        val canonical = resolveRepoDir(routed.repoDir) ?: return
                        scanner?.invalidate(base, canonical)
                        emitRefChanges(canonical, null)
                    }
                    GitEventKind.SINGLE_REF -> {
                        val canonical = resolveRepoDir(routed.repoDir) ?: return
                        scanner?.invalidate(base, canonical)
                        emitRefChanges(canonical, routed.gitRel)
                    }
                }
            }
            is Heard.UpTo -> {}
        }
    }

    /**
     * Maps an event's repository directory to the repository that owns it in the
     * topology. When the lookup does not land on the directory itself but a `.git`
     * entry exists there, the topology is rescanned once and looked up again.
     */
    @Synchronized
    private fun resolveRepoDir(dir: String): String? {
        val topo = topology ?: return null
        val mapped = topo.trie.ownerOf(dir)
        // The lookup already names this directory, so no rescan is needed.
        if (mapped == dir) return mapped
        val base = root ?: return null
        val path = if (dir.isEmpty()) base else base.resolve(dir)
        if (Files.exists(path.resolve(".git"))) {
            val fresh = scanner?.rescan(base) ?: RepoTopologyFactory.scan(base)
            topology = fresh
            return fresh.trie.ownerOf(dir)
        }
        return mapped
    }

    /** A `.git` marker appeared or vanished: rescan the topology and drop ref state for directories no longer in it. */
    @Synchronized
    private fun pruneTo(base: Path) {
        // Ignores callbacks from a watch on a previous root.
        if (root != base) return
        val topo = scanner?.rescan(base) ?: RepoTopologyFactory.scan(base)
        topology = topo
        // Drops baselines for directories that left the topology. A repository that comes back
        // later starts again with an empty baseline.
        branchRefs.keys.retainAll(topo.dirs.toSet())
    }

    /**
     * The watch feeding [base] overflowed (`Heard.Everything`): rescan the topology,
     * then re-diff the refs of every known repository. [pruneTo] must run first,
     * since it decides which repositories are still known.
     */
    @Synchronized
    private fun resetRepo(base: Path) {
        if (root != base) return
        pruneTo(base)
        // Iterates over a copy, because emitRefChanges can add keys through getOrPut.
        for (dir in branchRefs.keys.toList()) {
            emitRefChanges(dir, null)
        }
    }

    /**
     * Re-reads the refs of repository [dir] and emits [RefMoved] for every ref whose
     * SHA changed since the last observation.
     */
    @Synchronized
    private fun emitRefChanges(dir: String, gitRel: String?) {
        if (root == null) return
        // An unknown repository starts with an empty baseline, so each of its refs is first
        // reported with a null previous SHA.
        val last = branchRefs.getOrPut(dir) { HashMap() }
        val names = when {
            // Full recheck: the local ref set plus every ref seen before.
            gitRel == null -> localRefNames(dir) + last.keys
            // A single ref changed: recheck it together with HEAD.
            else -> setOf(gitRel, "HEAD")
        }
        val revisions = refRevisions(dir, names)
        for ((ref, sha) in revisions) {
            val old = last[ref]
            // Null equals null here, so a ref that was never found and still is not found emits
            // nothing.
            if (old == sha) continue
            last[ref] = sha
            refEvents.tryEmit(RefMoved(ref, old, sha, dir))
        }
    }

    private fun localRefNames(dir: String): Set<String> {
        val base = root ?: return emptySet()
        val api = repositories.open(base, dir) ?: return emptySet()
        return api.use {
            // Example: branchNames "main" and "origin/dev", where only refs/heads/main resolves,
            // gives HEAD, refs/heads/main, refs/remotes/origin/dev and refs/remotes/origin/main.
            val local = api.branchNames().filter { api.resolve("refs/heads/$it") != null }.map { "refs/heads/$it" }
            val remote =
                api.branchNames().filter { api.resolve("refs/heads/$it") == null }.map {
                    "refs/remotes/$it"
                }
            (listOf("HEAD") + local + remote + local.map { "refs/remotes/origin/" + it.removePrefix("refs/heads/") }).toSet()
        }
    }

    private fun refRevisions(dir: String, refs: Set<String>): Map<String, String?> {
        val base = root ?: return emptyMap()
        val api = repositories.open(base, dir) ?: return emptyMap()
        // Refs that do not resolve stay in the map with a null SHA, so deletions are diffed.
        return api.use { refs.associateWith { ref -> api.resolve(ref)?.sha } }
    }

    enum class GitEventKind {
        DOT_GIT_MARKER,
        INDEX,
        WHOLE_REFS,
        SINGLE_REF,
    }

    data class RoutedGitEvent(
        val repoDir: String,
        val gitRel: String,
        val kind: GitEventKind,
    )

    companion object {
        /** Ref files at the git dir root whose change may move any ref. */
        private val rootFiles: Set<String> = setOf("HEAD", "packed-refs", "FETCH_HEAD", "ORIG_HEAD")

        /**
         * Splits a workspace-relative path into the repository directory and the path
         * inside its `.git`, and classifies it. Null for paths that are not git metadata
         * of interest, such as lock files.
         */
        fun route(rel: String): RoutedGitEvent? {
            val trimmed = rel.trimStart('/')
            if (trimmed.isEmpty()) return null
            val (repoDir, gitRel) = when {
                trimmed == ".git" -> "" to ""
                trimmed.startsWith(".git/") -> "" to trimmed.removePrefix(".git/")
                // Example: "sub/.git" itself is the marker of repository "sub".
                trimmed.endsWith("/.git") -> trimmed.removeSuffix("/.git") to ""
                else -> {
                    // lastIndexOf makes the innermost `/.git/` segment decide the repository.
                    // Example: "a/b/.git/refs/heads/main" gives repoDir "a/b", gitRel
                    // "refs/heads/main", SINGLE_REF.
                    val marker = trimmed.lastIndexOf("/.git/")
                    if (marker < 0) return null
                    trimmed.substring(0, marker) to trimmed.substring(marker + "/.git/".length)
                }
            }

            if (gitRel.isEmpty()) return RoutedGitEvent(repoDir, "", GitEventKind.DOT_GIT_MARKER)
            // Git writes refs through a `.lock` file and renames it. The rename reports the final
            // path, which is the one handled.
            if (gitRel.endsWith(".lock")) return null
            return when {
                gitRel == "index" -> RoutedGitEvent(repoDir, gitRel, GitEventKind.INDEX)
                gitRel in rootFiles -> RoutedGitEvent(repoDir, gitRel, GitEventKind.WHOLE_REFS)
                gitRel.startsWith("refs/") -> RoutedGitEvent(repoDir, gitRel, GitEventKind.SINGLE_REF)
                else -> null
            }
        }

        /**
         * Returns [path] relative to [root] with `/` separators. Tries the raw path, its
         * real path and the real path of its parent, so that a root whose symlinks were
         * resolved (such as macOS `/tmp` → `/private/tmp`) still matches. Null if none
         * of them lies under [root].
         */
        private fun repoRelativePath(
            root: Path,
            path: Path,
        ): String? {
            // A deleted file has no real path, but its parent may still have one, which lets
            // removals map under a resolved root.
            val resolvedPath = runCatching { path.toRealPath() }.getOrNull()
            val resolvedParent =
                path.parent?.let { parent ->
                    runCatching { parent.toRealPath().resolve(path.fileName) }.getOrNull()
                }
            val candidate = listOfNotNull(path, resolvedPath, resolvedParent).firstOrNull { it.startsWith(root) } ?: return null
            // Path iteration yields the name elements, so the result uses "/" on every platform.
            return root.relativize(candidate).joinToString("/")
        }

        /**
         * Finds the git metadata directories to watch for the repository containing
         * [root]: its git dir and, for linked worktrees (a `.git` file with a `gitdir:`
         * line), the common dir named by `commondir`. Null when there is none.
         */
        fun findGitDirs(root: Path): List<Path>? {
            val resolved = runCatching { root.toRealPath() }.getOrNull()
            val marker =
                generateSequence(resolved) { it.parent }
                    .firstOrNull { Files.exists(it.resolve(".git")) }
                    ?.resolve(".git")
                    ?: return null
            val gitDir = if (Files.isDirectory(marker)) {
                marker
            } else {
                val target = runCatching { Files.readAllLines(marker).firstOrNull { it.startsWith("gitdir:") } }.getOrNull()
                    ?.removePrefix("gitdir:")?.trim() ?: return null
                // A relative gitdir is taken relative to the directory holding the `.git` file. An
                // absolute one is kept as is.
                marker.parent.resolve(target).normalize()
            }
            // Without a commondir file the git dir is its own common dir, and distinct then leaves
            // a single watch.
            val common = gitDir.resolve("commondir").takeIf { Files.isRegularFile(it) }?.let { file -> gitDir.resolve(Files.readString(file).trim()).normalize() }
                ?: gitDir
            return listOf(common, gitDir).distinct()
                .mapNotNull { runCatching { it.toRealPath() }.getOrNull() }
                .distinct()
                .takeIf { it.isNotEmpty() }
        }
    }
}
