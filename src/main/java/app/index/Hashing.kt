package app.index

import java.security.MessageDigest
import java.util.HexFormat

/** The content hash the index stores per file. */
object Hashing {
    /** SHA-256 of [bytes], hex-encoded. */
    fun hash(bytes: ByteArray): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
}
