/*
 * Reads a repository's history by running the git program through GitCommand and parsing its text
 * output. GitRepositories.open checks that a folder exists and lies in a repository, then gives a
 * Reader a GitCommand bound to that real folder. Each Reader method runs one or a few git
 * commands. Log and show output is split on the RECORD and FIELD markers placed in the --format
 * strings, and blame output is parsed line by line. Refs are read once, lazily, and cached for
 * resolve and branchNames. When git.text yields null, the methods return null or an empty list
 * instead of throwing.
 */
package app.index

import com.altatix.git.GitLogEntry
import com.altatix.git.GitShow
import com.altatix.git.blame.GitBlame
import com.altatix.process.ProcessRunner
import java.nio.file.Files
import java.nio.file.Path

/**
 * The Git history of the repository holding a folder, read with the `git` program. Paths given to a
 * [Reader] are relative to the folder it was opened on.
 */
class GitRepositories(private val runner: ProcessRunner = ProcessRunner()) {
    /** A reader for the repository holding [worktree], or null when it is in none. */
    fun open(worktree: Path): Reader? {
        // toRealPath fails on a path that does not exist; runCatching turns that failure into
        // null, so every later git call runs in an existing, fully resolved folder.
        val folder = runCatching { worktree.toRealPath() }.getOrNull() ?: return null
        if (!Files.isDirectory(folder)) return null
        // Only the null check matters here: a null from worktreeOf ends the open with null, and
        // its value is otherwise unused.
        GitCommand.worktreeOf(folder) ?: return null
        return Reader(GitCommand(folder, runner))
    }

    /** A reader for the repository at [repoDir] below [root] ("" = [root] itself). */
    fun open(root: Path, repoDir: String): Reader? = open(if (repoDir.isEmpty()) root else root.resolve(repoDir))

    /**
     * Every command runs in the folder the reader was opened on, so relative paths resolve against
     * it; close has nothing to release.
     */
    class Reader internal constructor(private val git: GitCommand) : AutoCloseable {
        /** Full ref name ("HEAD", "refs/heads/main") to sha, read once per reader. */
        private val refs: Map<String, String> by lazy { readRefs() }

        /** The newest [limit] commits touching [path] ("" = the whole folder), each with its files. */
        fun commitLog(path: String, limit: Int): List<GitLogEntry> {
            // Each commit starts with RECORD, followed by sha, author, seconds, subject and body,
            // each ended by FIELD; --name-only then lists the files after the last FIELD, so they
            // land in the sixth piece of the split.
            val out = git.text(
                "log", "-n$limit", "--name-only", "--format=$RECORD%H$FIELD%an$FIELD%at$FIELD%s$FIELD%b$FIELD",
                "--", pathspec(path),
            ) ?: return emptyList()
            // The text before the first RECORD is blank and is dropped, leaving one record per
            // commit.
            return out.split(RECORD).filter { it.isNotBlank() }.map { record ->
                val fields = record.split(FIELD)
                // %at is in seconds, so 1700 becomes 1700000 millis; a record with no file list
                // gets an empty files list through getOrElse.
                GitLogEntry(
                    sha = fields[0],
                    time = fields[2].trim().toLong() * 1000,
                    author = fields[1],
                    subject = fields[3],
                    body = fields[4].trim(),
                    files = fields.getOrElse(5) { "" }.lines().map { it.trim() }.filter { it.isNotEmpty() },
                )
            }
        }

        /** The newest [limit] commits touching [path], as blame items without lines. */
        fun recentCommits(path: String, limit: Int): List<GitBlame> =
            commitLog(path, limit).map { GitBlame(it.sha, it.time, it.author, it.subject, it.body, emptyList()) }

        /**
         * Who last changed lines [startLine]..[endLine] of [path] as it is in the working tree, one
         * item per commit, or null when the path is not tracked.
         */
        fun blameFile(path: String, startLine: Int, endLine: Int): List<GitBlame>? {
            // ls-files --error-unmatch exits nonzero for a path git does not track; a command that
            // throws is treated the same way and also yields null.
            val tracked = runCatching { git.run("ls-files", "--error-unmatch", "--", pathspec(path)) }.getOrNull()
            if (tracked == null || tracked.exitCode != 0) return null
            val file = git.dir.resolve(path)
            // The end line is clamped to the working-tree file's length; an unreadable file counts
            // as 0 lines, which makes any range empty.
            val lineCount = runCatching { Files.newBufferedReader(file).use { r -> r.lines().count().toInt() } }.getOrDefault(0)
            val last = minOf(endLine, lineCount)
            // For startLine 5, endLine 100 and a 40-line file, blame runs on 5,40; startLine 50
            // gives an empty list, as does startLine 0.
            if (startLine < 1 || startLine > last) return emptyList()
            val out = git.text("blame", "--porcelain", "-L", "$startLine,$last", "--", pathspec(path)) ?: return null

            // Collects, per commit, the author data from the porcelain headers and every final
            // line number blamed on it.
            class Group(val sha: String) {
                var author: String? = null
                var time: Long? = null
                var subject = ""
                val lines = ArrayList<Int>()
            }
            val groups = LinkedHashMap<String, Group>()
            var current: Group? = null
            for (line in out.lines()) {
                // Tab-prefixed lines are file content, not metadata.
                if (line.startsWith("\t")) continue
                val words = line.split(' ')
                // A header line is a 40-character sha followed by two line numbers; words[2] is
                // taken as the line's number in the current file, and a sha that appears again
                // adds its line to the same group.
                if (words.size >= 3 && words[0].length == 40 && words[0].all { it.isLetterOrDigit() }) {
                    current = groups.getOrPut(words[0]) { Group(words[0]) }
                    words[2].toIntOrNull()?.let { current.lines.add(it) }
                    continue
                }
                // The author, time and summary lines that follow a header fill the group of that
                // header; such lines before any header are ignored.
                val group = current ?: continue
                when {
                    line.startsWith("author ") -> group.author = line.removePrefix("author ")
                    line.startsWith("author-time ") -> group.time = line.removePrefix("author-time ").toLongOrNull()?.times(1000)
                    line.startsWith("summary ") -> group.subject = line.removePrefix("summary ")
                }
            }
            // Only real commits go into the single git show call that fetches bodies; the
            // UNCOMMITTED group is handled separately below.
            val committed = groups.keys.filter { it != UNCOMMITTED }
            val bodies = bodiesOf(committed)
            // Groups are ordered by their smallest line, so items follow the file from top to
            // bottom; a group with no lines sorts as 0.
            return groups.values.sortedBy { it.lines.minOrNull() ?: 0 }.map { g ->
                if (g.sha == UNCOMMITTED) {
                    GitBlame(null, null, null, "Not committed yet", "", g.lines.sorted())
                } else {
                    GitBlame(g.sha, g.time, g.author, g.subject, bodies[g.sha].orEmpty(), g.lines.sorted())
                }
            }
        }

        /** The commit [rev] names (a sha, an abbreviation, a branch, a tag or a ref), or null. */
        fun resolve(rev: String): GitIndexReader.Commit? {
            // HEAD and full ref names are answered from the cached map, which holds peeled commit
            // shas; any other name goes through rev-parse.
            if (rev == "HEAD" || rev.startsWith("refs/")) {
                return refs[rev]?.let { GitIndexReader.Commit(it) }
            }
            return resolveCommit(git, rev)
        }

        /** Local branch names and remote-tracking names such as "origin/dev". */
        fun branchNames(): List<String> =
            refs.keys.mapNotNull { ref ->
                when {
                    ref.startsWith("refs/heads/") -> ref.removePrefix("refs/heads/")
                    // Symbolic remote HEADs such as refs/remotes/origin/HEAD are left out, so only
                    // real branches are listed.
                    ref.startsWith("refs/remotes/") && !ref.endsWith("/HEAD") -> ref.removePrefix("refs/remotes/")
                    else -> null
                }
            }

        /** The message of commit [sha] and its diff of [path] (against its first parent), or null when unreadable. */
        fun show(sha: String, path: String): GitShow? {
            // The trailing "--" ends the revision list, so sha is never read as a path.
            val header = git.text("show", "-s", "--format=%H$FIELD%an$FIELD%at$FIELD%s$FIELD%b", sha, "--")
                ?: return null
            val fields = header.split(FIELD)
            // Fewer than five pieces means the header could not be parsed.
            if (fields.size < 5) return null
            // The empty --format removes the header, so the output is only the patch; for a merge,
            // the diff is taken against the first parent.
            val diff = git.text("show", "--format=", "--patch", "--diff-merges=first-parent", sha, "--", pathspec(path))
                ?: return null
            // A 60001-character diff sets tooLarge and is withheld; a blank diff is also withheld,
            // but tooLarge stays false.
            val tooLarge = diff.length > MAX_DIFF_CHARS
            return GitShow(
                sha = fields[0],
                time = fields[2].trim().toLong() * 1000,
                author = fields[1],
                subject = fields[3],
                body = fields[4].trim(),
                diff = if (tooLarge || diff.isBlank()) null else diff,
                tooLarge = tooLarge,
            )
        }

        override fun close() {}

        // Fetches the bodies of all shas with one git show call and maps each sha to its trimmed
        // body; the caller uses "" for any sha missing from the map.
        private fun bodiesOf(shas: List<String>): Map<String, String> {
            if (shas.isEmpty()) return emptyMap()
            val out = git.text(*(listOf("show", "-s", "--format=$RECORD%H$FIELD%b") + shas + "--").toTypedArray())
                ?: return emptyMap()
            return out.split(RECORD).filter { it.isNotBlank() }.associate { record ->
                record.substringBefore(FIELD) to record.substringAfter(FIELD).trim()
            }
        }

        // HEAD is stored only when it resolves to a commit. Each for-each-ref line is "object
        // peeled refname": an annotated tag maps to its peeled commit, while for other refs the
        // empty middle gives ["sha", "", "refs/heads/x"] and the object itself is used.
        private fun readRefs(): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            git.text("rev-parse", "--verify", "--quiet", "HEAD^{commit}")?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { out["HEAD"] = it }
            git.text("for-each-ref", "--format=%(objectname) %(*objectname) %(refname)")?.lines()?.forEach { line ->
                val parts = line.split(' ')
                if (parts.size == 3) out[parts[2]] = parts[1].ifEmpty { parts[0] }
            }
            return out
        }

        // "/src/" becomes "src", and "" or "/" becomes ".", the whole folder.
        private fun pathspec(path: String): String = path.trim('/').ifEmpty { "." }
    }

    internal companion object {
        /**
         * Separators written into git's --format strings and split on afterwards.
         */
        const val RECORD = "\u001e"
        const val FIELD = "\u001f"
        const val UNCOMMITTED = "0000000000000000000000000000000000000000"

        /** Past this many characters a diff is withheld as too large. */
        const val MAX_DIFF_CHARS = 60_000

        /**
         * A blank rev, or one starting with "-", is refused before it can reach git as an option;
         * ^{commit} peels tags to commits, and only a 40-character answer is accepted.
         */
        fun resolveCommit(git: GitCommand, rev: String): GitIndexReader.Commit? {
            if (rev.isBlank() || rev.startsWith("-")) return null
            return git.text("rev-parse", "--verify", "--quiet", "$rev^{commit}")?.trim()
                ?.takeIf { it.length == 40 }?.let { GitIndexReader.Commit(it) }
        }
    }
}
