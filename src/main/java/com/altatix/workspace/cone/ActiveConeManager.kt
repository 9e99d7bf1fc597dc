package com.altatix.workspace.cone

import app.index.CacheRegistry
import app.index.ConeSelection
import app.index.ExcludedNames
import app.index.ExplicitSelection
import app.index.GitIndexReader
import app.index.RepoTopologyFactory
import app.index.WholeRepoSelection
import com.altatix.cache.CacheReport
import com.altatix.client.response.WorkspaceConeResponse
import com.altatix.client.response.WorkspacePartitionResponse
import com.altatix.git.scope.ScaleTier
import com.altatix.git.scope.WorkspaceTopology
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Computes and manages the **active indexing cone** — the subset of a
 * workspace's repos/partitions that are actively maintained and queryable.
 *
 * Partition strategies:
 *  - **repo-level** for [ScaleTier.MULTI_REPO_FLEET], [ScaleTier.HYBRID], or
 *    workspaces with at least [fleetPartitionMinRepos] repos — partitions are
 *    discovered repos.
 *  - **directory-level** for [ScaleTier.MASSIVE_MONOREPO], [ScaleTier.HYBRID],
 *    workspaces above [monorepoPartitionThreshold] tracked files, or sparse
 *    checkouts — partitions are top-level directories.
 *  - every other workspace is **not partitioned** and is reported fully active.
 *
 * When nothing is explicitly included or activated, at most
 * [defaultAutoActiveCap] partitions are auto-activated within a 50k file budget.
 *
 * All state is session-scoped and kept in [ConcurrentHashMap]s.
 */
class ActiveConeManager(
    /** Topology resolver. */
    private val topologyOf: (Path) -> WorkspaceTopology = { root ->
        RepoTopologyFactory.scan(root)
    },
    /** Repo count from which repos become partitions. */
    private val fleetPartitionMinRepos: Int = 15,
    /** Tracked-file count above which the workspace is split into top-level areas. */
    private val monorepoPartitionThreshold: Int = 25_000,
    /** Maximum number of partitions auto-activated when nothing is selected explicitly. */
    private val defaultAutoActiveCap: Int = 12,
) {
    /** Per-workspace mutable cone state, keyed by normalized absolute path. */
    private val states = ConcurrentHashMap<Path, ConeState>()

    /**
     * Partition cache per workspace, valid as long as the workspace's list of
     * repo `(id, indexMtime)` pairs is unchanged.
     */
    private val partitionCache = ConcurrentHashMap<Path, CachedPartitions>()
    private val cacheHits = AtomicLong()
    private val cacheMisses = AtomicLong()

    /**
     * Registers the active-cone partition cache with [registry] for reporting
     * and clearing.
     */
    fun registerCache(registry: CacheRegistry) {
        // Both callbacks capture this manager, so the registry keeps it reachable.
        registry.register(
            "Index partitions",
            { cacheReport(this) },
            { clearCache(this) },
        )
    }

    /** Session state of one workspace's cone. */
    private class ConeState {
        /** Partitions the user explicitly included. */
        val includedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** Partitions explicitly activated from an observed path. */
        val activatedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** When true every partition is active. */
        val fullWorkspace: AtomicBoolean = AtomicBoolean(false)
    }

    // Keys are absolute and normalized, so "x/../ws" and "ws" share one state.
    private fun stateFor(path: Path): ConeState =
        states.computeIfAbsent(path.toAbsolutePath().normalize()) { ConeState() }

    /** The leaf partitions the active cone selects between, before activation/expansion. */
    private data class CandidatePartition(
        val id: String,
        val label: String,
        val kind: String,
        /** Estimated file count, or 0 when unknown. */
        val estimatedFiles: Int,
    )

    /**
     * Computes the current cone for [path].
     *
     * Included partitions are always active. When anything is explicitly
     * included or activated, the activated partitions are selected too;
     * otherwise a bounded auto-selection of at most [defaultAutoActiveCap]
     * partitions is used.
     */
    fun computeCone(path: Path, topology: WorkspaceTopology = topologyOf(path)): WorkspaceConeResponse {
        val root = path.toAbsolutePath().normalize()
        val state = stateFor(root)
        val partitions = candidatePartitions(root, topology)
        if (partitions.isEmpty()) {
            // Clamped before toInt() so that a tracked-file total above Int.MAX_VALUE does not
            // wrap to a negative value.
            val budget = topology.totalTrackedFiles.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            return WorkspaceConeResponse(
                path = root.toString(),
                partitioned = false,
                widened = false,
                activeCount = 0,
                totalCount = 0,
                activeEstimate = budget,
                totalEstimate = budget,
                partitions = emptyList(),
            )
        }
        val widened = state.fullWorkspace.get()
        val candidateIds = partitions.mapTo(HashSet()) { it.id }
        /**
         * Stored ids are filtered against the current candidates, so ids that have gone from the
         * topology are ignored here but stay in the session state.
         */
        val explicitIncluded = state.includedIds.filterTo(LinkedHashSet()) { it in candidateIds }
        val explicitActivated = state.activatedIds.filterTo(LinkedHashSet()) { it in candidateIds }
        // Explicit selections are authoritative: when included/activated
        // partitions exist, auto-selection contributes nothing. Auto-top-N
        // only kicks in when nothing is explicitly selected.
        val hasExplicit = explicitIncluded.isNotEmpty() || explicitActivated.isNotEmpty()
        /**
         * With an explicit selection, only activated ids count as selected. Included ids are made
         * active separately below, so including one partition turns off auto-selection for all the
         * others.
         */
        val selected = if (hasExplicit) explicitActivated else selectTopPartitions(partitions, defaultAutoActiveCap)
        val responses = partitions.map { p ->
            val included = p.id in explicitIncluded
            val activated = p.id in selected
            WorkspacePartitionResponse(
                id = p.id,
                label = p.label,
                kind = p.kind,
                active = widened || included || activated,
                included = included,
                activated = activated,
                estimatedFiles = p.estimatedFiles,
            )
        }
        /**
         * Partitions with unknown size count as 0, so both estimates may undercount.
         */
        val active = responses.filter { it.active }
        return WorkspaceConeResponse(
            path = root.toString(),
            partitioned = true,
            widened = widened,
            activeCount = active.size,
            totalCount = responses.size,
            activeEstimate = active.sumOf { it.estimatedFiles },
            totalEstimate = responses.sumOf { it.estimatedFiles },
            partitions = responses,
        )
    }

    /**
     * Resolves the cone selection scoping the query/index fan-out.
     *
     * For a partitioned but not widened cone with active partitions the
     * selection is an [ExplicitSelection] over those partitions. For every
     * other cone the result is the [WholeRepoSelection].
     */
    fun computeSelection(path: Path, topology: WorkspaceTopology = topologyOf(path)): ConeSelection {
        val cone = computeCone(path, topology)
        if (cone.partitioned && !cone.widened) {
            // An empty active set falls back to the whole repo rather than selecting nothing. That
            // happens only when no explicit selection exists and defaultAutoActiveCap is 0 or
            // less.
            val active = cone.partitions.filter { it.active }.mapTo(LinkedHashSet()) { it.id }
            if (active.isNotEmpty()) {
                return ExplicitSelection(active, true)
            }
        }
        return WholeRepoSelection
    }

    /**
     * Adds the candidate partition owning [partitionPath] to the activated
     * set. Returns true only when it was newly activated while the cone is
     * not widened and the partition is not already included.
     */
    fun activatePartition(path: Path, partitionPath: String, topology: WorkspaceTopology = topologyOf(path)): Boolean {
        // Matches normalizePath: " src\\app\\x/ " becomes "src/app/x".
        val normalized = partitionPath.trim().replace('\\', '/').trim('/')
        if (normalized.isEmpty()) return false
        val root = path.toAbsolutePath().normalize()
        val partitions = candidatePartitions(root, topology)
        if (partitions.isEmpty()) return false
        // Longest prefix wins on whole path segments. With ids "a" and "a/b", the path "a/b/c"
        // resolves to "a/b", and "ab/c" matches neither.
        val partitionId = findOwningPartition(normalized, partitions) ?: return false
        val state = stateFor(root)
        // The activation is recorded even when the partition is already active through widening or
        // inclusion, so it still applies after those are turned off. Only the return value
        // reflects that it was already active.
        val added = state.activatedIds.add(partitionId)
        val alreadyActive = state.fullWorkspace.get() || partitionId in state.includedIds
        return added && !alreadyActive
    }

    /** Adds a partition (by id) into the active cone; idempotent. */
    fun includePartition(path: Path, partitionPath: String): WorkspaceConeResponse {
        val normalized = normalizePath(partitionPath)
        // The id is stored without checking it against the candidates. computeCone ignores it
        // until a matching partition exists.
        if (normalized.isNotEmpty()) stateFor(path).includedIds.add(normalized)
        return computeCone(path)
    }

    /** Removes a partition from the included and activated sets (it may still auto-activate). */
    fun removePartition(path: Path, partitionPath: String): WorkspaceConeResponse {
        val normalized = normalizePath(partitionPath)
        stateFor(path).includedIds.remove(normalized)
        // If no explicit selection remains afterwards, the partition can become active again
        // through auto-selection.
        stateFor(path).activatedIds.remove(normalized)
        return computeCone(path)
    }

    // Widening leaves the included and activated sets untouched, so turning it off restores the
    // previous cone.
    fun setFullWorkspace(path: Path, full: Boolean): WorkspaceConeResponse {
        stateFor(path).fullWorkspace.set(full)
        return computeCone(path)
    }

    /**
     * Drops all session state for a workspace, returning it to the default
     * auto-selected cone. Also drops the cached partition enumeration so the
     * next call recomputes from fresh topology.
     */
    fun invalidate(path: Path): WorkspaceConeResponse {
        val root = path.toAbsolutePath().normalize()
        // Removing the cache entry forces the next call to rebuild the candidates even when the
        // stamp is unchanged.
        states.remove(root)
        partitionCache.remove(root)
        return computeCone(path)
    }

    // --- internals --------------------------------------------------------

    /**
     * The candidate leaf partitions for the workspace, or empty when the
     * workspace should not be partitioned. Results are cached per [Path]
     * (at most 16 workspaces) until the workspace's repo index mtimes change.
     */
    private fun candidatePartitions(root: Path, topology: WorkspaceTopology): List<CandidatePartition> {
        val stamp = topology.repos.map { it.id to it.indexMtimeMillis }
        val cached = partitionCache[root]
        // The stamp covers only repo ids and index mtimes, in order. A change of scale or total
        // file count alone still returns the cached candidates until invalidate() or a cache
        // clear. Reordering the repos counts as a change.
        if (cached != null && cached.stamp == stamp) {
            cacheHits.incrementAndGet()
            return cached.candidates
        }
        cacheMisses.incrementAndGet()
        val candidates = buildCandidates(root, topology)
        // When the cap is reached, this evicts whichever key the map iterates first, which is not
        // necessarily the oldest. A root that is already present just overwrites its entry and
        // evicts nothing.
        if (partitionCache.size >= 16 && !partitionCache.containsKey(root)) {
            partitionCache.keys.firstOrNull()?.let { partitionCache.remove(it) }
        }
        partitionCache[root] = CachedPartitions(stamp, candidates)
        return candidates
    }

    private fun buildCandidates(root: Path, topology: WorkspaceTopology): List<CandidatePartition> {
        // Repos with an empty id are neither partitions nor counted toward fleetPartitionMinRepos.
        // The sparse-checkout test below still looks at all repos.
        val repos = topology.repos.filter { it.id.isNotEmpty() }
        // Repo-level partitioning for a fleet (which discovery surfaces as repos).
        val repoLevel = topology.scale == ScaleTier.MULTI_REPO_FLEET ||
            topology.scale == ScaleTier.HYBRID ||
            repos.size >= fleetPartitionMinRepos
        // A fleet tier with no id-bearing repos falls through to the directory-level check. HYBRID
        // qualifies for that check too.
        if (repoLevel && repos.isNotEmpty()) {
            return repos.sortedBy { it.id }.map { r ->
                CandidatePartition(
                    id = r.id,
                    label = r.name,
                    kind = "repo",
                    estimatedFiles = r.signals.trackedFileCount ?: 0,
                )
            }
        }
        // Directory-level partitioning for a single large / sparse monorepo.
        val largeHierarchy = topology.scale == ScaleTier.MASSIVE_MONOREPO ||
            topology.scale == ScaleTier.HYBRID ||
            topology.totalTrackedFiles > monorepoPartitionThreshold
        if (largeHierarchy || topology.repos.any { it.signals.sparseCheckout || it.signals.sparseIndex }) {
            val areas = countTopLevelAreas(root)
            // A single area is not worth partitioning.
            if (areas.size <= 1) return emptyList()
            return areas
                .entries.sortedBy { it.key }
                .map { (dir, count) ->
                    CandidatePartition(id = dir, label = dir, kind = "area", estimatedFiles = count)
                }
        }
        return emptyList()
    }

    /**
     * Top-level-area counter: derives directory → file-count from the
     * `.git/index` rows, falling back to a shallow directory listing when the
     * index yields nothing. Never reads file contents.
     */
    private fun countTopLevelAreas(root: Path): Map<String, Int> {
        val counts = LinkedHashMap<String, Int>()
        // A reader that fails to open, or entries that fail to read, give null here. Both lead to
        // the directory-listing fallback, and use() closes the reader either way.
        val index = runCatching { GitIndexReader.open(root) }.getOrNull()
        val indexed = runCatching {
            index?.use { it.readEntries(false) }
        }.getOrNull()
        if (!indexed.isNullOrEmpty()) {
            for (entry in indexed) {
                val slash = entry.path.indexOf('/')
                // Root-level files (no slash) and paths starting with '/' belong to no area.
                if (slash <= 0) continue
                val top = entry.path.substring(0, slash)
                if (top.startsWith('.') || top in ExcludedNames.names()) continue
                counts[top] = (counts[top] ?: 0) + 1
            }
            // If every index entry was skipped, the directory listing below is used instead.
            if (counts.isNotEmpty()) return counts
        }
        // No usable index: list top-level directories only — no file
        // contents are read. Count stays 0 (estimate unknown).
        runCatching {
            Files.newDirectoryStream(root).use { stream ->
                for (child in stream) {
                    val name = child.fileName.toString()
                    if (name.startsWith('.') || name in ExcludedNames.names()) continue
                    // Symlinked directories are not followed, so a link to a directory is not an
                    // area.
                    if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                        counts[name] = 0
                    }
                }
            }
        }
        return counts
    }

    /**
     * Bounded default auto-selection: picks at most [limit] partitions in
     * candidate order, skipping partitions that would push the estimated
     * total above 50k files once something is selected. Returns an empty set
     * when no partitions are available.
     */
    private fun selectTopPartitions(partitions: List<CandidatePartition>, limit: Int): Set<String> {
        if (partitions.isEmpty() || limit <= 0) return emptySet()
        val out = LinkedHashSet<String>()
        var used = 0
        for (p in partitions) {
            if (out.size >= limit) break
            // The first pick is always taken, even when it alone exceeds 50k, and partitions with
            // unknown size (0) are never skipped for budget. A skipped partition does not end the
            // scan. Example: estimates 30k, 25k, 10k select the first and third (40k), because 30k
            // + 25k = 55k is over the budget.
            if (out.isNotEmpty() && p.estimatedFiles > 0 && used + p.estimatedFiles > 50_000) continue
            out.add(p.id)
            used += p.estimatedFiles
        }
        return out
    }

    /**
     * Resolves which candidate partition owns [partitionPath]: an exact id
     * match, or the longest-prefix partition id. Returns null when no
     * candidate claims the path. It never performs mid-segment matching.
     */
    private fun findOwningPartition(partitionPath: String, partitions: List<CandidatePartition>): String? {
        return partitions
            .filter { partitionPath == it.id || partitionPath.startsWith(it.id + "/") }
            .maxByOrNull { it.id.length }
            ?.id
    }

    private fun normalizePath(partitionPath: String): String =
        partitionPath.trim().replace('\\', '/').trim('/')

    // --- cache report ------------------------------------------------------

    /** Cached partition enumeration for one workspace. */
    private data class CachedPartitions(
        val stamp: List<Pair<String, Long>>,
        val candidates: List<CandidatePartition>,
    )

    companion object {
        private fun cacheReport(m: ActiveConeManager): CacheReport {
            val entries = m.partitionCache.size.toLong()
            // Rough estimate of 64 bytes per workspace plus 96 per candidate. For example, one
            // workspace with 10 candidates gives 1,024 bytes.
            val bytes = m.partitionCache.values.sumOf { 64L + it.candidates.size * 96L }
            return CacheReport(
                name = "Index partitions",
                kind = "memory",
                entries = entries,
                estimatedBytes = bytes,
                hits = m.cacheHits.get(),
                misses = m.cacheMisses.get(),
                notes = "active indexing cone partitions per workspace, valid while repository index mtimes hold",
            )
        }

        private fun clearCache(m: ActiveConeManager) {
            m.partitionCache.clear()
        }
    }
}
