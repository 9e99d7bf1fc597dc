/*
 * Decides whether paths under a root are ignored by git-style rules. A path is turned into
 * segments relative to the root, every folder from the root down to the entry's parent contributes
 * its parsed rules, and each rule is tried against the path as seen from that folder, with the
 * last hit setting the result. Rule files are read lazily and cached per folder in a concurrent
 * map, so later checks do no file reads until reload clears it. Rule parses one line and compiles
 * its glob to a regex; WatchFilter only adds names that are always ignored.
 */
package app.index

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * `.gitignore` rules anchored at [root]: the `.gitignore` of the root and of every folder below it,
 * and the repository's `.git/info/exclude`. The last matching rule wins, and a deeper file overrides
 * a shallower one. Paths outside [root], and [root] itself, are never ignored. Parsed files are
 * cached until [reload]; instances are shared between threads.
 */
open class IgnoreRules(val root: Path) {
    /**
     * Normalized absolute form of the root, so relative and absolute inputs compare alike in
     * segmentsOf and rule files resolve under it.
     */
    private val base: Path = root.toAbsolutePath().normalize()

    /** Parsed rules per folder, keyed by the folder relative to [root] ("" = the root). */
    private val byFolder = ConcurrentHashMap<String, List<Rule>>()

    /** Names ignored wherever they appear as a path segment, whatever the rules say. */
    protected open val alwaysIgnored: Set<String> = emptySet()

    /** Whether [path] itself is ignored; its parent folders are taken as already checked. */
    fun ignores(path: Path, isDirectory: Boolean = true): Boolean {
        // Only the path's own rules are evaluated, so a walker that already skipped ignored
        // folders needs no ancestor checks; a file inside an ignored folder can still read as not
        // ignored here.
        val segments = segmentsOf(path) ?: return false
        return matches(segments, isDirectory)
    }

    /** Whether [path] is ignored, or lies below an ignored folder. */
    fun excludes(path: Path, isDirectory: Boolean = true): Boolean {
        val segments = segmentsOf(path) ?: return false
        // Every proper ancestor is tested as a folder first: for a/b/c.txt the checks are [a], [a,
        // b], then [a, b, c.txt] with the caller's isDirectory, stopping at the first hit.
        for (depth in 1 until segments.size) {
            if (matches(segments.subList(0, depth), true)) return true
        }
        return matches(segments, isDirectory)
    }

    /** Drops the parsed rules, so the next check reads the ignore files again. */
    fun reload() {
        byFolder.clear()
    }

    private fun segmentsOf(path: Path): List<String>? {
        // Relative paths are taken against the root, and normalize removes . and .. so that
        // sub/../.. falls outside the root and is never ignored.
        val absolute = if (path.isAbsolute) path.normalize() else base.resolve(path).normalize()
        if (!absolute.startsWith(base) || absolute == base) return null
        return base.relativize(absolute).map { it.toString() }
    }

    private fun matches(segments: List<String>, isDirectory: Boolean): Boolean {
        // An always-ignored name anywhere in the path wins before any rule is read, even over a
        // negation.
        if (segments.any { it in alwaysIgnored }) return true
        var ignored = false
        // Folders from the root down to the entry's parent; each one's rules see the path relative to it.
        for (level in 0 until segments.size) {
            val folder = segments.subList(0, level).joinToString("/")
            val rules = rulesOf(folder)
            if (rules.isEmpty()) continue
            // For segments [a, b, c.kt], the root's rules see a/b/c.kt and the rules of folder a
            // see b/c.kt.
            val relative = segments.subList(level, segments.size).joinToString("/")
            for (rule in rules) {
                // Rules written with a trailing slash are skipped for files, so build/ ignores a
                // folder named build but not a file of that name.
                if (rule.directoryOnly && !isDirectory) continue
                // Each hit overwrites the result, so a later negated rule re-includes what an
                // earlier rule ignored, and rules of deeper folders, tried later, have the last
                // say.
                if (rule.matches(relative)) ignored = !rule.negated
            }
        }
        return ignored
    }

    private fun rulesOf(folder: String): List<Rule> =
        byFolder.computeIfAbsent(folder) {
            val dir = if (folder.isEmpty()) base else base.resolve(folder)
            val lines = ArrayList<String>()
            // The exclude file is read only for the root and before its .gitignore, so .gitignore
            // lines come later and win on conflicts.
            if (folder.isEmpty()) lines += readLines(dir.resolve(".git").resolve("info").resolve("exclude"))
            lines += readLines(dir.resolve(".gitignore"))
            lines.mapNotNull(Rule::parse)
        }

    private fun readLines(file: Path): List<String> =
        if (Files.isRegularFile(file)) runCatching { Files.readAllLines(file) }.getOrDefault(emptyList()) else emptyList()

    /** One pattern line of an ignore file. */
    private class Rule(
        val negated: Boolean,
        val directoryOnly: Boolean,
        private val anchored: Boolean,
        private val regex: Regex,
    ) {
        /** [relative] is the path below the ignore file's folder, with `/` separators. */
        fun matches(relative: String): Boolean =
            if (anchored) regex.matches(relative) else regex.matches(relative.substringAfterLast('/'))

        companion object {
            // Returns null for lines holding no pattern: blank lines, comments, and a lone slash
            // or bang.
            fun parse(raw: String): Rule? {
                var line = raw.trimEnd('\r')
                // Trailing spaces are dropped unless escaped with a backslash.
                while (line.endsWith(" ") && !line.endsWith("\\ ")) line = line.dropLast(1)
                if (line.isEmpty() || line.startsWith("#")) return null
                var negated = false
                if (line.startsWith("!")) {
                    negated = true
                    line = line.substring(1)
                } else if (line.startsWith("\\#") || line.startsWith("\\!")) {
                    line = line.substring(1)
                }
                val directoryOnly = line.endsWith("/")
                line = line.trimEnd('/')
                if (line.isEmpty()) return null
                // Anchoring is decided after the trailing slash is gone: /build and doc/api are
                // anchored, build/ is not and matches any segment named build.
                val anchored = line.contains('/')
                line = line.removePrefix("/")
                return Rule(negated, directoryOnly, anchored, Regex(toRegex(line)))
            }

            private fun toRegex(glob: String): String {
                val out = StringBuilder()
                var i = 0
                while (i < glob.length) {
                    val c = glob[i]
                    when {
                        glob.startsWith("**/", i) && (i == 0 || glob[i - 1] == '/') -> {
                            out.append("(?:.*/)?")
                            i += 3
                            continue
                        }
                        glob.startsWith("**", i) && i + 2 == glob.length && (i == 0 || glob[i - 1] == '/') -> {
                            out.append(".*")
                            i += 2
                            continue
                        }
                        // Single * and ? never cross a slash.
                        c == '*' -> out.append("[^/]*")
                        c == '?' -> out.append("[^/]")
                        c == '\\' && i + 1 < glob.length -> {
                            out.append(Regex.escape(glob[i + 1].toString()))
                            i += 2
                            continue
                        }
                        c == '[' -> {
                            val close = glob.indexOf(']', i + 2)
                            // With no closing bracket the [ is matched literally.
                            if (close < 0) {
                                out.append("\\[")
                            } else {
                                var body = glob.substring(i + 1, close)
                                // A leading ! negates the class, so [!ab] matches any one
                                // character other than a or b.
                                if (body.startsWith("!")) body = "^" + body.substring(1)
                                out.append('[').append(body.replace("\\", "\\\\").replace("[", "\\[")).append(']')
                                i = close + 1
                                continue
                            }
                        }
                        else -> out.append(Regex.escape(c.toString()))
                    }
                    i++
                }
                return out.toString()
            }
        }
    }
}

/**
 * The ignore rules of the file feed and the file tree: [IgnoreRules] plus the version-control
 * folders, which are always ignored.
 */
class WatchFilter(root: Path) : IgnoreRules(root) {
    /**
     * These names apply at any depth and before any negation, so sub/.git/config is ignored even
     * if a rule re-includes it.
     */
    override val alwaysIgnored: Set<String> = setOf(".git", ".hg", ".svn")
}
