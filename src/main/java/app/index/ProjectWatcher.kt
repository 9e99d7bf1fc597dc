/*
 * Ties a FileChangeFeed and a GitRefWatcher to one changing root. start builds the feed once. Its
 * callback drops paths under the index folder before passing changes on, and a full refresh (null
 * paths) moves the ref watch to the current root. The .git index callback is kept in a field, so
 * refs, built at construction, calls whatever start later supplied.
 */
package app.index

import com.altatix.workspace.watch.GitRefWatcher
import com.altatix.workspace.watch.RefMoved
import com.altatix.workspace.watch.WatchMark
import java.nio.file.Path
import kotlinx.coroutines.flow.SharedFlow

/**
 * The watchers of the open folder: the file feed ([FileChangeFeed] over [watcher], appending to
 * [changeLog]) and the Git refs ([GitRefWatcher]). Both follow the folder the root provider names.
 * Changes below the folder's own index directory ([indexFile]'s folder, when it lies inside the
 * workspace) are not reported.
 */
class ProjectWatcher(
    private val indexFile: (Path) -> Path?,
    private val watcher: FileWatcher = WorkspaceWatcher(),
    private val repositories: GitRepositories = GitRepositories(),
    private val scanner: RepoScanner? = null,
) : AutoCloseable {
    /** Every file change heard, for the file tree and the UI's change feed. */
    val changeLog = ChangeLog()

    @Volatile private var files: FileChangeFeed? = null
    @Volatile private var refRoot: Path? = null
    @Volatile private var indexChanged: (Path) -> Unit = {}
    private val refs = GitRefWatcher(repositories, { WorkspaceWatcher() }, scanner) { indexChanged(it) }

    /** The folder being watched, set once its watch is in place. */
    val watchedRoot: RootPath? get() = files?.watchedRoot

    /** Ref moves of the watched folder's repositories. */
    val refMoves: SharedFlow<RefMoved> get() = refs.refMoves

    /**
     * Starts following [rootProvider]: changed workspace-relative paths go to [onChanged] (null = check
     * everything), journal marks to [onMarked] after their batch, and `.git/index` changes to
     * [onIndexChanged]. A second call does nothing.
     */
    @Synchronized
    fun start(
        rootProvider: () -> Path?,
        onChanged: (Set<String>?) -> Unit,
        markProvider: (Path) -> WatchMark? = { null },
        onMarked: (Path, WatchMark) -> Unit = { _, _ -> },
        onIndexChanged: (Path) -> Unit = {},
    ) {
        // Because start is @Synchronized, concurrent calls cannot build two feeds.
        if (files != null) return
        indexChanged = onIndexChanged
        val feed = FileChangeFeed(
            rootProvider = rootProvider,
            changeLog = changeLog,
            onChanged = { paths ->
                // A full refresh is also how a new root announces itself, so the ref watch follows it here.
                if (paths == null) followRefs(rootProvider())
                val kept = paths?.let { dropIndexDir(rootProvider(), it) }
                if (paths == null || !kept.isNullOrEmpty()) onChanged(kept)
            },
            watcher = watcher,
            markProvider = markProvider,
            onMarked = onMarked,
        )
        // files is set before the feed starts, so watchedRoot and close can reach it.
        files = feed
        feed.start()
    }

    private fun followRefs(root: Path?) {
        // Using the real path makes a symlinked route and a direct route to one folder compare
        // equal; an unresolvable root counts as none, which stops the ref watches.
        val real = root?.let { runCatching { it.toRealPath() }.getOrNull() }
        synchronized(this) {
            // Only a change of root moves the ref watch; the compare runs under the lock, and the
            // watch call runs after it.
            if (real == refRoot) return
            refRoot = real
        }
        if (real == null) refs.stopAll() else refs.watchRoot(real)
    }

    private fun dropIndexDir(root: Path?, paths: Set<String>): Set<String> {
        val base = root ?: return paths
        // When there is no index file, or finding it fails, every path is reported.
        val indexDir = runCatching { indexFile(base)?.parent }.getOrNull() ?: return paths
        val real = runCatching { base.toRealPath() }.getOrDefault(base)
        // The index folder may sit under the given root or under its real path; under neither,
        // nothing is filtered.
        val inside = listOf(base, real).firstOrNull { indexDir.startsWith(it) } ?: return paths
        val prefix = inside.relativize(indexDir).joinToString("/")
        if (prefix.isEmpty()) return paths
        // With prefix `.idx`, `.idx` and `.idx/a.bin` are dropped but `.idxold/a` is kept.
        return paths.filterTo(LinkedHashSet()) { it != prefix && !it.startsWith("$prefix/") }
    }

    override fun close() {
        files?.close()
        refs.close()
        watcher.close()
    }
}
