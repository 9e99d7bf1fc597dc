/*
 * Runs git in one folder with a timeout, and offers helpers for finding the repository and git
 * directory that hold a folder.
 */
package app.index

import com.altatix.process.ProcessExecutor
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessRunner
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Runs the `git` program in [dir], through the project's process runner. */
internal class GitCommand(val dir: Path, private val runner: ProcessRunner) {
    /**
     * core.quotepath=off makes git print non-ASCII paths as they are instead of as quoted escapes.
     * --no-pager keeps the output from going to a pager.
     */
    fun run(vararg args: String, timeout: Duration = 60.seconds): ProcessResult =
        ProcessExecutor.execute(
            runner,
            ProcessSpec(listOf("git", "-c", "core.quotepath=off", "--no-pager") + args, dir),
            timeout,
        )

    /** The standard output of a successful run, or null when git failed. */
    fun text(vararg args: String): String? =
        runCatching { run(*args) }.getOrNull()?.takeIf { it.exitCode == 0 }?.output

    companion object {
        /** The nearest folder at or above [start] that holds a `.git` folder or file, or null. */
        fun worktreeOf(start: Path): Path? {
            // Symlinks are resolved first, so the walk climbs real parent folders. A start path
            // that does not exist gives null.
            val real = runCatching { start.toRealPath() }.getOrNull() ?: return null
            return generateSequence(real) { it.parent }.firstOrNull { Files.exists(it.resolve(".git")) }
        }

        /** The git dir of the work tree [top]: its `.git` folder, or where a `.git` file's `gitdir:` points. */
        fun gitDirOf(top: Path): Path? {
            val marker = top.resolve(".git")
            // A .git file, used by linked work trees and submodules, names the git dir on its
            // gitdir line. That path may be relative and is resolved against top.
            if (Files.isDirectory(marker)) return marker
            if (!Files.isRegularFile(marker)) return null
            val target = runCatching { Files.readAllLines(marker).firstOrNull { it.startsWith("gitdir:") } }
                .getOrNull()?.removePrefix("gitdir:")?.trim() ?: return null
            return top.resolve(target).normalize()
        }
    }
}
