/*
 * Runs a quiet git init in a folder and turns a nonzero exit code into an IOException that carries
 * git's trimmed error text.
 */
package app.index

import com.altatix.process.ProcessRunner
import java.io.IOException

/** Turns a folder into a Git repository. */
object GitInitializer {
    /** Runs `git init` in [dir]; an existing repository is left as it is. Throws when git fails. */
    fun initRepository(dir: java.nio.file.Path) {
        val result = GitCommand(dir, ProcessRunner()).run("init", "--quiet")
        if (result.exitCode != 0) throw IOException("git init failed: ${result.error.trim()}")
    }
}
