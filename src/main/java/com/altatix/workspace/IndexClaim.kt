package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.util.Properties

/**
 * The holder of one configured index, stored as [FILE] in the index directory.
 *
 * [pid] alone cannot prove the holder is still running, since the operating system
 * may hand the number to another process; [started], the holder's start instant in
 * epoch milliseconds, is compared as well.
 *
 * [token] lets a process remove only a claim it wrote itself.
 *
 * [release] is the version a holder wrote for a reader to print; it plays no part in
 * the checks and is null when the writer had none.
 */
data class IndexClaim(
    val pid: Long,
    val started: Long?,
    val release: String?,
    val token: String,
) {
    /**
     * True when the process [pid] still exists and its start instant is [started].
     * A claim with no recorded start instant is not live.
     */
    fun live(): Boolean {
        val holder = ProcessHandle.of(pid).orElse(null) ?: return false
        // Without a recorded start instant the claim is never live, even when the pid exists.
        val birth = started ?: return false
        // If the operating system reports no start instant for the holder, null never equals
        // birth, so the claim counts as not live.
        return holder.info().startInstant().map(Instant::toEpochMilli).orElse(null) == birth
    }

    /**
     * Writes this claim into [dir], replacing whatever is there in one move, so a
     * reader never finds half an entry.
     *
     * Owner only, where POSIX permissions are supported.
     */
    fun write(dir: Path) {
        val record = Properties().apply {
            setProperty(PID, pid.toString())
            started?.let { setProperty(STARTED, it.toString()) }
            setProperty(TOKEN, token)
            release?.let { setProperty(RELEASE, it) }
        }
        // The temp file sits in dir itself so the atomic move stays on one file store.
        val file = Files.createTempFile(dir, ".holder", ".tmp")
        try {
            // On file systems without POSIX permissions this throws; the claim is still written
            // with default permissions.
            runCatching { Files.setPosixFilePermissions(file, OWNER_ONLY) }
            Files.newOutputStream(file).use { record.store(it, null) }
            Files.move(
                file,
                dir.resolve(FILE),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move the temp path is gone and this does nothing; after a failure
            // it removes the leftover.
            Files.deleteIfExists(file)
        }
    }

    companion object {
        const val FILE = "holder.properties"
        private const val PID = "pid"
        private const val STARTED = "started"
        private const val TOKEN = "token"
        private const val RELEASE = "release"

        private val OWNER_ONLY: Set<PosixFilePermission> =
            PosixFilePermissions.fromString("rw-------")

        /**
         * The claim for this process, with its own start instant.
         */
        fun forCurrentProcess(release: String?, token: String): IndexClaim {
            val me = ProcessHandle.current()
            val started = me.info().startInstant().map(Instant::toEpochMilli).orElse(null)
            return IndexClaim(me.pid(), started, release, token)
        }

        /**
         * The claim in [dir], or null when it is absent or cannot be read.
         */
        fun read(dir: Path): IndexClaim? = runCatching {
            val record = Properties()
            Files.newInputStream(dir.resolve(FILE)).use(record::load)
            IndexClaim(
                record.getProperty(PID).toLong(),
                record.getProperty(STARTED)?.toLongOrNull(),
                record.getProperty(RELEASE)?.takeIf(String::isNotBlank),
                record.getProperty(TOKEN).orEmpty(),
            )
        }.getOrNull()

        /**
         * Deletes the claim in [dir] only when it still carries [token].
         */
        fun release(dir: Path, token: String) {
            // A failed delete is ignored, and an absent or unreadable claim is left as is.
            if (read(dir)?.token == token) runCatching { Files.deleteIfExists(dir.resolve(FILE)) }
        }
    }
}
