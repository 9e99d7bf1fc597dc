/*
 * Decides for each workspace-relative path whether the file is indexed and as which language. A
 * selection first says whether the path is in scope. Shared checks then drop excluded folders and
 * ignored files, and language detection drops anything that is not source code.
 */
package app.index

import com.altatix.sourceparser.Language
import java.nio.file.Path

/** Which files of a workspace are indexed. */
sealed interface ConeSelection {
    /** Whether the workspace-relative [path] lies in the selection. */
    fun contains(path: String): Boolean

    /**
     * The language [path] (relative to [root]) is indexed as, or null when it is outside the
     * selection, ignored, below an excluded folder, or not source code. [read] gives a sample of its text.
     */
    fun select(root: Path, path: String, ignoreRules: IgnoreRules, read: () -> String): Language? {
        if (!contains(path)) return null
        val segments = path.split('/')
        // Only folder segments are checked, so a file that is itself named "build" still goes on
        // to the next checks.
        if (segments.dropLast(1).any { it in ExcludedNames.directories() }) return null
        if (ignoreRules.excludes(root.resolve(path), false)) return null
        return Language.detect(segments.last()) { read() }
    }
}

/** The files of the named [partitions] (top folders or repositories), and root files when [includeRootFiles]. */
data class ExplicitSelection(val partitions: Set<String>, val includeRootFiles: Boolean) : ConeSelection {
    /**
     * The "/" suffix keeps partition "app" from matching "application/x.kt". A path with no slash
     * is a root file.
     */
    override fun contains(path: String): Boolean =
        ('/' !in path && includeRootFiles) || partitions.any { path == it || path.startsWith("$it/") }
}

/** Every file of the workspace. */
object WholeRepoSelection : ConeSelection {
    override fun contains(path: String): Boolean = true
}
