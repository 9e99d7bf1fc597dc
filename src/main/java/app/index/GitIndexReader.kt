/*
 * Lists the paths a repository tracks, with blob ids, sizes and modification times, by reading the
 * binary Git index file directly. It runs git for commit lookups, tree listings and file contents
 * at a commit. open finds the work tree's top and git dir above a folder and records the folder's
 * prefix. readEntries keeps only entries under that prefix and strips it. filesAt and readFile run
 * git from the folder itself, so their paths take the same folder-relative form.
 */
package app.index

import com.altatix.process.ProcessRunner
import java.io.DataInputStream
import java.io.EOFException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The Git index (`.git/index`) and the commits of the repository holding a folder. Paths are
 * relative to that folder, with `/`; entries outside it are left out.
 */
class GitIndexReader private constructor(
    private val git: GitCommand,
    private val gitDir: Path,
    /** The folder relative to the work tree's top, with a trailing `/`, or "" at the top. */
    private val prefix: String,
) : AutoCloseable {
    /** One path of the index. */
    class Entry(val path: String, val blobId: String, val size: Long, val modifiedMillis: Long, val skipWorktree: Boolean)

    /** A commit, by its full sha. */
    data class Commit(val sha: String)

    /** A staged blob with the size and modification time the index recorded for its file. */
    data class Staged(val id: String, val size: Long, val modifiedMillis: Long)

    /**
     * The index entries, one per path (unmerged stages folded), in index order. Entries outside the
     * sparse checkout (skip-worktree) are listed only when [includeSkipWorktree] is true.
     */
    fun readEntries(includeSkipWorktree: Boolean): List<Entry> {
        /**
         * When there is no index file, the result is an empty list rather than an error.
         */
        val file = gitDir.resolve("index")
        if (!Files.isRegularFile(file)) return emptyList()
        val out = ArrayList<Entry>()
        /**
         * previous holds the last path read, which version 4 entries need to rebuild their names.
         * lastAdded holds the last path listed, which catches repeated stages of one path.
         */
        var previous = ""
        var lastAdded = ""
        DataInputStream(Files.newInputStream(file).buffered(1 shl 16)).use { input ->
            val signature = ByteArray(4).also { input.readFully(it) }
            // Only the DIRC signature and versions 2 to 4 are accepted; anything else fails with
            // an IllegalArgumentException from require.
            require(String(signature, Charsets.US_ASCII) == "DIRC") { "$file is not a Git index" }
            val version = input.readInt()
            require(version in 2..4) { "Git index version $version is not supported" }
            // The count is read as an unsigned 32-bit value and widened to Long, so values above
            // Int.MAX_VALUE stay positive. The mtime and size fields below use the same mask.
            val count = input.readInt().toLong() and 0xffffffffL
            for (i in 0 until count) {
                input.skipNBytes(8) // ctime
                val mtimeSeconds = input.readInt().toLong() and 0xffffffffL
                val mtimeNanos = input.readInt().toLong() and 0xffffffffL
                input.skipNBytes(8) // dev, ino
                val mode = input.readInt()
                input.skipNBytes(4) // uid
                input.skipNBytes(4) // gid
                val size = input.readInt().toLong() and 0xffffffffL
                val sha = ByteArray(20).also { input.readFully(it) }
                val flags = input.readUnsignedShort()
                // 62 bytes is the fixed part of an entry, up to and including the flags field.
                // Name length and padding are measured from it.
                var headerLength = 62
                var extended = 0
                // From version 3 on, flag bit 0x4000 means two more bytes of extended flags
                // follow, which makes the header 64 bytes long.
                if (version >= 3 && flags and 0x4000 != 0) {
                    extended = input.readUnsignedShort()
                    headerLength += 2
                }
                val path: String
                if (version == 4) {
                    // Version 4 compresses names against the previous path: strip characters are
                    // cut from the end of previous and the suffix is appended. For example,
                    // previous "src/a.kt" with strip 4 and suffix "b.kt" gives "src/b.kt".
                    val strip = readVarint(input)
                    val suffix = readUntilNul(input)
                    path = previous.substring(0, previous.length - strip.toInt()) + suffix
                } else {
                    // The low 12 bits hold the name length. The value 0x0fff means the name is too
                    // long for that field and is read up to its NUL instead.
                    val nameLength = flags and 0x0fff
                    val name = if (nameLength < 0x0fff) {
                        ByteArray(nameLength).also { input.readFully(it) }.toString(Charsets.UTF_8).also { input.skipNBytes(1) }
                    } else {
                        readUntilNul(input)
                    }
                    path = name
                    // Versions 2 and 3 pad each entry with 1 to 8 NULs to a multiple of 8 bytes. A
                    // 4-byte name after a 62-byte header uses 67 bytes with its NUL and pads to
                    // 72, so 5 more bytes are skipped.
                    val consumed = headerLength + name.toByteArray(Charsets.UTF_8).size + 1
                    val padded = (headerLength + name.toByteArray(Charsets.UTF_8).size + 8) / 8 * 8
                    input.skipNBytes((padded - consumed).toLong())
                }
                previous = path
                // Bit 0x4000 of the extended flags is read as the skip-worktree bit.
                val skipWorktree = extended and 0x4000 != 0
                // Unmerged paths come as stages 1-3 in a row; the first one stands for the path.
                if (path == lastAdded) continue
                if (skipWorktree && !includeSkipWorktree) continue
                if (!path.startsWith(prefix)) continue
                // A sparse index lists whole folders outside the cone as one entry ending in "/", and a
                // submodule is a commit (mode 160000), not a file.
                if (path.endsWith("/") || mode ushr 12 == 0xE) continue
                // Set only for entries that are kept, so the stage check above compares each path
                // with the last one listed.
                lastAdded = path
                // The blob id becomes 40 lowercase hex characters. The time combines seconds and
                // nanoseconds: 12 s and 345000000 ns give 12345 ms.
                out.add(
                    Entry(
                        path = relative(path),
                        blobId = sha.joinToString("") { "%02x".format(it) },
                        size = size,
                        modifiedMillis = mtimeSeconds * 1000 + mtimeNanos / 1_000_000,
                        skipWorktree = skipWorktree,
                    ),
                )
            }
        }
        return out
    }

    /** Path to staged blob, size and modification time, from the index. */
    fun stagedFiles(): Map<String, Staged> =
        readEntries(true).associate { it.path to Staged(it.blobId, it.size, it.modifiedMillis) }

    /** The commit [name] names (a sha, an abbreviation, a branch or a tag), or null. */
    fun resolve(name: String): Commit? = GitRepositories.resolveCommit(git, name)

    /** Every file of [commit] below the folder, path to blob id. */
    fun filesAt(commit: Commit): Map<String, String> {
        // A failed git run reads as a commit with no files. With -z, records are separated by NULs
        // and paths are printed without quoting.
        val out = git.text("ls-tree", "-r", "-z", commit.sha) ?: return emptyMap()
        val files = LinkedHashMap<String, String>()
        for (record in out.split('\u0000')) {
            if (record.isEmpty()) continue
            // Each record is "mode type id<TAB>path". Only blob records are kept, and each maps
            // the path after the tab to its id.
            val meta = record.substringBefore('\t').split(' ')
            if (meta.size < 3 || meta[1] != "blob") continue
            files[record.substringAfter('\t')] = meta[2]
        }
        return files
    }

    /** The text of [path] at [commit], or null when it is absent or cannot be read. */
    fun readFile(commit: Commit, path: String): String? =
        runCatching { git.run("cat-file", "blob", "${commit.sha}:./$path") }.getOrNull()
            ?.takeIf { it.exitCode == 0 }?.output

    override fun close() {}

    /**
     * Entries were already filtered to start with the prefix, so removing it gives a path relative
     * to the folder.
     */
    private fun relative(path: String): String = path.removePrefix(prefix)

    companion object {
        /** A reader for the repository holding [root], or null when it is in none. */
        fun open(root: Path): GitIndexReader? = open(root, ProcessRunner())

        fun open(root: Path, runner: ProcessRunner): GitIndexReader? {
            // Works from real paths, so the prefix below is measured between resolved folders. A
            // root that does not exist gives null.
            val folder = runCatching { root.toRealPath() }.getOrNull() ?: return null
            val top = GitCommand.worktreeOf(folder) ?: return null
            val gitDir = GitCommand.gitDirOf(top) ?: return null
            // With top /repo and root /repo/app/src, the prefix is "app/src/". At the top itself
            // the prefix is empty and every entry matches.
            val prefix = top.relativize(folder).joinToString("/").let { if (it.isEmpty()) "" else "$it/" }
            return GitIndexReader(GitCommand(folder, runner), gitDir, prefix)
        }

        // Reads the varint that version 4 uses: seven bits per byte, a high bit that means another
        // byte follows, and 1 added before each shift. The bytes 0x80 0x01 give ((0 + 1) shl 7) or
        // 1 = 129.
        private fun readVarint(input: DataInputStream): Long {
            var b = input.readUnsignedByte()
            var value = (b and 0x7f).toLong()
            while (b and 0x80 != 0) {
                b = input.readUnsignedByte()
                value = ((value + 1) shl 7) or (b and 0x7f).toLong()
            }
            return value
        }

        // Collects bytes up to a NUL and decodes them as UTF-8. If the stream ends before the NUL,
        // an EOFException is thrown.
        private fun readUntilNul(input: DataInputStream): String {
            val bytes = java.io.ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) throw EOFException()
                if (b == 0) break
                bytes.write(b)
            }
            return bytes.toString(Charsets.UTF_8)
        }
    }
}
