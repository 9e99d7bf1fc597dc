package app.index

import com.altatix.cache.CacheReport
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.TreeResponse
import com.altatix.git.scope.WorkspaceTopologyScanner
import com.altatix.workspace.FileTreeKey
import app.index.FileChangeFeed.ChangeFilter
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.util.TreeSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The file tree under the active folder, bounded and refreshed from the change feed.
 *
 * It caches the walked listing, keyed by the folder and the feed position it reflects. A later call
 * with a different position is a miss, which patches the previous listing with the recorded changes
 * where it can and walks the folder again where it cannot. [timeout] bounds how long one full walk
 * is trusted as the base for patches.
 */
class FileTreeCache(
    dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(2),
    private val timeout: Duration = DEFAULT_TIMEOUT,
    private val maxEntries: Int = 50_000,
    /** How the "walked Ns ago" clock is read, in nanoseconds. The default is [System.nanoTime]. */
    clock: (() -> Long)? = null,
) : AutoCloseable {

    /** Runs the cache's loads; cancelled by [close]. */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /** Time comes in through one seam so a test can move it by hand. */
    private val clock: () -> Long = clock ?: System::nanoTime

    private val ttlNanos = timeout.toNanos()

    private val cache: LoadingCache<FileTreeKey, TreeSnapshot> = LoadingCache(
        scope,
        MemoryPolicy(maxEntries = 16, ttl = timeout),
        clock,
    )

    /** Where the truth lives. */
    @Volatile
    private var source: Source? = null

    /** Serialises rebuilds and patches. [invalidate] runs outside it. */
    private val mutex = Mutex()

    /** The newest build - the base the next one patches against. */
    private val lastEntry = AtomicReference<TreeSnapshot?>()

    /** The root and the matcher of the last full walk, so a patch keeps applying the same rules. */
    private var lastWalk: Pair<Path, WatchFilter>? = null

    /** Paths recorded since the last walk; a patch folds them in with the feed's changes. */
    private val changedPaths = ConcurrentLinkedQueue<String>()

    /** Writes recorded through [invalidate]; part of the cache key. */
    private val changeCount = AtomicLong()

    /** Resets through [invalidate]; part of the cache key, so every earlier entry misses. */
    private val resetCount = AtomicLong()

    /** Full walks actually run. A patch is a load that walked nothing, so cache loads cannot show this. */
    private val walkCount = AtomicLong()

    /** Full walks run. */
    fun walkCount(): Long = walkCount.get()

    /** The change feed this cache reconciles against, plus the active folder as of its connection. */
    fun setSource(source: ChangeLog, pathSupplier: () -> RootPath?) {
        this.source = Source(source, pathSupplier)
    }

    /**
     * The feed position a walk of [path] would reflect right now, or null when [path] is not the
     * active folder of the wired source (or no source is wired yet).
     */
    fun seqFor(path: Path): Long? {
        val cfg = source ?: return null
        val root = cfg.pathSupplier()
        // The feed position plus recorded writes; for example feed at 40 with 3 writes gives 43.
        return if (root?.root == path) cfg.source.latestSeq + changeCount.get() else null
    }

    /**
     * The files under [path]. The active folder is served from the cache; any other folder is
     * walked directly.
     */
    fun listTree(path: Path): TreeResponse {
        val cfg = source
        if (cfg != null) {
            val root = cfg.pathSupplier()?.takeIf { it.root == path }
            if (root != null) {
                // Blocks the calling thread until the load finishes.
                return runBlocking { fetchTree(cfg.source, root) }
            }
        }
        // Other folders are walked on every call and never cached.
        return TreeWalker.walk(path, path, WatchFilter(path), maxEntries)
    }

    private suspend fun fetchTree(changeLog: ChangeLog, root: RootPath): TreeResponse {
        var staleDropQueued = false
        // At most two passes: a stale hit is dropped once and loaded again.
        while (true) {
            // All four counters are in the key, so any feed move, write or reset misses.
            val key = FileTreeKey(root.root, changeLog.latestSeq, changeCount.get(), resetCount.get())

            val snapshot = cache.get(key) { mutex.withLock { lookupOrBuild(changeLog, root, key) } }
            // Compared by identity: a new RootPath for the same folder also counts as stale. The
            // flag means a second pass returns whatever it loads.
            val stale = !staleDropQueued &&
                (snapshot.workspace !== root || clock() - snapshot.walkedAt >= ttlNanos)
            if (stale) {
                staleDropQueued = true
                cache.invalidate(key)
                continue
            }
            return snapshot.tree
        }
    }

    /**
     * Serves the last entry when it already covers [key], patches it when it is still fresh, and
     * walks the folder otherwise. Runs under [mutex].
     */
    private fun lookupOrBuild(changeLog: ChangeLog, root: RootPath, key: FileTreeKey): TreeSnapshot {
        val base = lastEntry.get()
            ?.takeIf { it.workspace === root && it.epoch == key.epoch && clock() - it.walkedAt < ttlNanos }
        // The last entry already reflects at least the requested feed position and writes, so it
        // is served as is.
        if (base != null && base.position >= key.position && base.writes >= key.writes) return base
        val snapshot = if (base != null) {
            patch(base, changeLog, key.epoch) ?: build(changeLog, root, key.epoch)
        } else {
            build(changeLog, root, key.epoch)
        }
        lastEntry.set(snapshot)
        // Keep only entries that are not older than this one for the same root.
        cache.invalidateIf { isStale(key, it) }
        return snapshot
    }

    /** Walks the whole folder and starts a new base for patches. */
    private fun build(changeLog: ChangeLog, root: RootPath, epoch: Long): TreeSnapshot {
        // Positions are read before the walk, so changes landing during it count as newer and are
        // patched in on a later read.
        val position = changeLog.latestSeq
        val writes = changeCount.get()
        changedPaths.clear()
        val now = clock()
        val rules = WatchFilter(root.root)
        lastWalk = root.root to rules
        walkCount.incrementAndGet()
        return TreeSnapshot(
            workspace = root,
            position = position,
            writes = writes,
            epoch = epoch,
            walkedAt = now,
            tree = TreeWalker.walk(root.root, root.root, rules, maxEntries),
        )
    }

    /**
     * Folds the recorded changes in over the previous listing, or returns null when only a full walk
     * can answer.
     */
    private fun patch(prev: TreeSnapshot, changeLog: ChangeLog, epoch: Long): TreeSnapshot? {
        // A truncated listing does not say which files are missing, so it cannot be patched.
        if (prev.tree.truncated) return null
        val baseline = prev.workspace.root
        // A patch uses the rules of the last full walk only when that walk was of this same root.
        val rules = lastWalk?.takeIf { it.first == baseline }?.second ?: return null

        // Read before draining the queue, so this head never claims writes whose paths this patch
        // did not see.
        val writes = changeCount.get()
        val paths = generateSequence { changedPaths.poll() }.toList()
        val delta = changeLog.changesSince(prev.position)
        // The feed cannot list changes since this base, so only a full walk can answer.
        if (delta.reset) return null

        // A path reported both as a file and as a directory is treated as a directory.
        val deltaPaths = LinkedHashMap<String, Boolean>()
        for (change in delta.changes) {
            deltaPaths.merge(change.path, change.directory, Boolean::or)
        }
        // Paths recorded through invalidate default to files; the attributes read below decide.
        paths.forEach { deltaPaths.putIfAbsent(it, false) }

        // Ignore rules changed: only a full walk can tell what is listed now.
        if (deltaPaths.keys.any { it.substringAfterLast('/') == ".gitignore" }) return null

        val overlay = WalkOverlay(prev.tree.files)
        val folders = mutableListOf<String>()
        for (path in deltaPaths.keys) {
            if (path.isBlank()) continue
            // Already covered by a directory walked in this patch.
            if (folders.any { path.startsWith(it) }) continue
            // A path that cannot be parsed is skipped.
            val relative = runCatching { Path.of(path) }.getOrNull() ?: continue
            val target = baseline.resolve(relative).normalize()
            // Skips paths that normalise to the root itself or outside it, such as "../x".
            if (!target.startsWith(baseline) || target == baseline) continue
            val key = relative.joinToString("/")
            val attributes = try {
                // Links are not followed, so a link is neither a file nor a directory here and is
                // dropped, as the walk lists no links either.
                Files.readAttributes(target, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            } catch (e: IOException) {
                null
            }
            if (attributes?.isDirectory == true) {
                val listed = !ChangeFilter.isExcluded(relative, true) && !rules.excludes(target, true)
                val subtree = if (listed) TreeWalker.walk(baseline, target, rules, maxEntries) else null
                // A truncated subtree would leave the listing incomplete, so a full walk is used
                // instead.
                if (subtree?.truncated == true) return null
                overlay.replaceChildren(key, subtree?.files ?: emptyList())
                // A path that is now a directory can no longer be a listed file.
                overlay.removePath(key)
                // The trailing slash keeps "src" from swallowing a later "srcx/a.kt".
                folders += "$key/"
                continue
            }
            if (attributes?.isRegularFile == true) {
                // A path that is now a file has nothing below it.
                overlay.replaceChildren(key, emptyList())
                if (!ChangeFilter.isExcluded(relative, false) && !rules.excludes(target, false)) {
                    overlay.addPath(key)
                    continue
                }
                overlay.removePath(key)
                continue
            }
            // Gone or neither a file nor a directory: drop it and anything listed below it.
            overlay.replaceChildren(key, emptyList())
            overlay.removePath(key)
        }
        // A patched listing over the limit would be returned untruncated, so a full walk truncates
        // it instead.
        if (overlay.size() > maxEntries) return null
        // overlayList() is null when nothing changed, so the previous listing is kept.
        val overlaid = overlay.overlayList()?.let { TreeResponse(baseline.toString(), it, false) }
        // walkedAt stays at the last full walk, so patches never extend the time a walk is
        // trusted; after the timeout the next read walks again.
        return TreeSnapshot(
            workspace = prev.workspace,
            position = delta.seq,
            writes = writes,
            epoch = epoch,
            walkedAt = prev.walkedAt,
            tree = overlaid ?: prev.tree,
        )
    }

    /** Records a changed path; the next read misses and patches it in. */
    fun invalidate(changedPath: String) {
        // The path is queued before the count rises, so a patch that has read a count finds every
        // path that count covers already in the queue.
        changedPaths.add(changedPath)
        changeCount.incrementAndGet()
    }

    /** Drops everything; the next read walks from scratch. */
    fun invalidate() {
        // The new reset count makes every earlier key miss, and clearing the last entry leaves no
        // base to patch.
        resetCount.incrementAndGet()
        lastEntry.set(null)
        cache.invalidateAll()
    }

    fun registerDiagnostics(registry: CacheRegistry) {
        registry.register(
            name = "File tree",
            report = ::buildReport,
            invalidator = ::invalidate,
        )
    }

    private fun buildReport(): CacheReport {
        val stats = cache.stats()
        return CacheReport(
            name = "File tree",
            kind = "memory",
            entries = cache.size(),
            hits = stats.hits,
            loads = stats.loads,
            failures = stats.failures,
            notes = "the folder, valid by the change feed · walked again after " +
                CacheRegistry.formatDuration(timeout) + " (${walkCount()} walks)",
        )
    }

    /** Cancels the cache's loads. */
    override fun close() {
        scope.cancel()
    }

    private fun isStale(requested: FileTreeKey, cached: FileTreeKey): Boolean =
        cached.root != requested.root ||
            cached.epoch < requested.epoch ||
            cached.position < requested.position ||
            cached.writes < requested.writes

    /** The change feed and the active folder, swapped together in one assignment. */
    private class Source(val source: ChangeLog, val pathSupplier: () -> RootPath?)

    /**
     * A sorted listing that is copied into an editable set only on the first change, so a patch that
     * changes nothing costs no copy.
     */
    private class WalkOverlay(private val files: List<String>) {
        private var edited: TreeSet<String>? = null

        fun size(): Int {
            return edited?.size ?: files.size
        }

        private fun editable(): TreeSet<String> {
            var set = edited
            if (set == null) {
                set = TreeSet(files).also { edited = it }
            }
            return set
        }

        private fun contains(path: String): Boolean {
            val set = edited
            // Binary search relies on files being sorted; every listing from walk or overlayList
            // is.
            return if (set != null) set.contains(path) else files.binarySearch(path) >= 0
        }

        fun addPath(path: String) {
            if (!contains(path)) {
                editable().add(path)
            }
        }

        fun removePath(path: String) {
            if (contains(path)) {
                editable().remove(path)
            }
        }

        /** Replaces everything listed below [dir] with [children]. */
        fun replaceChildren(dir: String, children: List<String>) {
            // '0' sorts right after '/', so [from, to) covers exactly the paths below dir.
            val from = "$dir/"
            // For dir "src" the range is ["src/", "src0"), which holds "src/a.kt" but not "src.kt"
            // ('.' sorts before '/') or "src0.kt".
            val to = "${dir}0"
            val current = edited?.subSet(from, to)?.toList()
                ?: files.subList(insertionPoint(from), insertionPoint(to))
            // Both sides are sorted, so equal lists mean nothing below dir changed and no copy is
            // made.
            if (current == children) return
            editable().apply {
                // Clearing the view removes the entries from the set itself.
                subSet(from, to).clear()
                addAll(children)
            }
        }

        private fun insertionPoint(key: String): Int {
            val index = files.binarySearch(key)
            return if (index >= 0) index else -index - 1
        }

        /** The changed listing, or null when nothing changed. */
        fun overlayList(): List<String>? = edited?.toList()
    }

    /**
     * Walks a folder for the file tree, skipping excluded directories, ignored entries and
     * non-regular files, up to a limit. [base] is where listed paths start from.
     */
    companion object TreeWalker {
        private val DEFAULT_TIMEOUT: Duration = Duration.ofSeconds(5)

        fun walk(base: Path, dir: Path, filter: WatchFilter, limit: Int): TreeResponse {
            // The index is consulted only for a walk of the whole root, never for a subtree.
            if (dir == base && prefersIndex(base)) {
                listFromIndex(base, limit)?.let { return it }
            }
            val files = mutableListOf<String>()
            var truncated = false
            Files.walkFileTree(dir, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(directory: Path, attrs: BasicFileAttributes): FileVisitResult =
                    if (directory != dir &&
                        (ExcludedNames.directories().contains(directory.fileName.toString()) ||
                            filter.ignores(directory, true))
                    ) {
                        FileVisitResult.SKIP_SUBTREE
                    } else {
                        FileVisitResult.CONTINUE
                    }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (attrs.isRegularFile && !ChangeFilter.isIgnoredName(file.fileName.toString()) && !filter.ignores(file, false)) {
                        // Keeps exactly limit files; truncated is set only when one more
                        // qualifying file turns up.
                        if (files.size >= limit) {
                            truncated = true
                            return FileVisitResult.TERMINATE
                        }
                        files.add(base.relativize(file).joinToString("/"))
                        return FileVisitResult.CONTINUE
                    }
                    return FileVisitResult.CONTINUE
                }

                // An unreadable entry is skipped instead of ending the walk.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                    FileVisitResult.CONTINUE
            })
            // The overlay's binary search and subList ranges need this order.
            files.sort()
            return TreeResponse(base.toString(), files, truncated)
        }

        /** Whether the Git index lists [root] more cheaply than a walk: a sparse checkout or a large index. */
        private fun prefersIndex(root: Path): Boolean {
            val gitDir = root.resolve(".git")
            if (!Files.isDirectory(gitDir, LinkOption.NOFOLLOW_LINKS)) return false
            if (Files.isRegularFile(gitDir.resolve("info/sparse-checkout"))) return true
            val header = WorkspaceTopologyScanner.readIndexHeader(gitDir.resolve("index"))
            return header != null && header.entryCount > 25000
        }

        /** The files tracked in the Git index of [root], or null when the index cannot be read or is empty. */
        private fun listFromIndex(root: Path, limit: Int): TreeResponse? {
            val entries = runCatching {
                GitIndexReader.open(root)?.use { it.readEntries(false) }
            }.getOrNull() ?: return null
            if (entries.isEmpty()) return null
            val files = ArrayList<String>(minOf(entries.size, limit))
            var truncated = false
            for (entry in entries) {
                val path = entry.path
                // Index entries are not checked against the ignore rules, only against excluded
                // and ignored names.
                if (hasExcludedSegment(path)) continue
                if (ChangeFilter.isIgnoredName(path.substringAfterLast('/'))) continue
                if (files.size >= limit) {
                    truncated = true
                    break
                }
                files.add(path)
            }
            files.sort()
            return TreeResponse(root.toString(), files, truncated)
        }

        /** Whether any directory segment of [path] is an excluded directory name. */
        private fun hasExcludedSegment(path: String): Boolean {
            var start = 0
            while (true) {
                val slash = path.indexOf('/', start)
                if (slash < 0) return false
                // The last segment is the file name and is never checked; "build/x/a.kt" checks
                // "build" and "x".
                if (ExcludedNames.directories().contains(path.substring(start, slash))) return true
                start = slash + 1
            }
        }
    }
}
