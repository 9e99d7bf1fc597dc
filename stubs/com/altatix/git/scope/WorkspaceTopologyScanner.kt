// Stand-in for the outside com.altatix.git.scope.WorkspaceTopologyScanner: reads a Git index file's header.
package com.altatix.git.scope

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path

/** The 12-byte header of `.git/index`: the number of entries. */
data class IndexHeader(val entryCount: Long)

object WorkspaceTopologyScanner {
    /** The header of [indexFile], or null when it is missing, short or not an index. */
    fun readIndexHeader(indexFile: Path): IndexHeader? {
        val bytes = runCatching {
            Files.newInputStream(indexFile).use { it.readNBytes(12) }
        }.getOrNull() ?: return null
        if (bytes.size < 12) return null
        if (String(bytes, 0, 4, Charsets.US_ASCII) != "DIRC") return null
        val buffer = ByteBuffer.wrap(bytes)
        return IndexHeader(buffer.getInt(8).toLong() and 0xffffffffL)
    }
}
