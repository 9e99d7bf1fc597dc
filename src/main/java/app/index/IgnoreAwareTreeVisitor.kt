/*
 * Walks a watched tree for the directory watcher while skipping ignored directories, and supplies
 * a hasher that returns no hash for excluded files. Pruning happens in two places:
 * recursiveVisitFiles refuses an ignored non-root start outright, judging its path relative to
 * root, while preVisitDirectory skips subtrees below start, judging only the directory's own name
 * and the rules' ignores test. Files are never filtered during the walk; their exclusion shows
 * only through hashFile.
 */
package app.index

import io.methvin.watcher.hashing.FileHash
import io.methvin.watcher.hashing.FileHasher
import io.methvin.watcher.visitor.FileTreeVisitor
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

class IgnoreAwareTreeVisitor(
    private val root: Path,
    private val rules: IgnoreRules,
) : FileTreeVisitor {
    // Hashes by modification time; ignored files get no hash.
    val hasher = FileHasher { path -> hashFile(path) }

    override fun recursiveVisitFiles(
        start: Path,
        onDirectoryEntry: FileTreeVisitor.Callback,
        onFileEntry: FileTreeVisitor.Callback,
    ) {
        if (start != root && Files.isDirectory(start) && isIgnoredDirectory(start)) return
        Files.walkFileTree(
            start,
            object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(
                    dir: Path,
                    attributes: BasicFileAttributes,
                ): FileVisitResult {
                    if (dir != start && isIgnored(dir)) return FileVisitResult.SKIP_SUBTREE
                    onDirectoryEntry.call(dir)
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(
                    file: Path,
                    attributes: BasicFileAttributes,
                ): FileVisitResult {
                    onFileEntry.call(file)
                    return FileVisitResult.CONTINUE
                }

                // Unreadable entries are passed over, so one failure does not abort the walk.
                override fun visitFileFailed(
                    file: Path,
                    exception: IOException,
                ): FileVisitResult = FileVisitResult.CONTINUE
            },
        )
    }

    private fun isIgnored(path: Path): Boolean {
        // Only the directory's own name, not its path from root, goes to the feed check.
        val name = Path.of(path.fileName.toString())
        return FileChangeFeed.isIgnoredPath(name) || rules.ignores(path, isDirectory = true)
    }

    private fun isIgnoredDirectory(path: Path): Boolean {
        val relative = runCatching { root.relativize(path) }.getOrNull() ?: return false
        return FileChangeFeed.isIgnoredPath(relative) || rules.excludes(path, isDirectory = true)
    }

    private fun hashFile(path: Path): FileHash? {
        val relative = runCatching { root.relativize(path) }.getOrNull()
        // If relativize throws, the file counts as not ignored and is hashed.
        val ignored = if (relative == null) {
            false
        } else if (FileChangeFeed.isExcluded(relative, isDirectory = false)) {
            true
        } else if (relative.fileName.toString() == ".gitignore") {
            false
        } else {
            rules.excludes(path, isDirectory = false)
        }
        return if (ignored) null else FileHasher.LAST_MODIFIED_TIME.hash(path)
    }
}
