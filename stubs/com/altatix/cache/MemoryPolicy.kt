// Stand-in for the outside com.altatix.cache.MemoryPolicy: the bounds of one in-memory cache.
package com.altatix.cache

import java.time.Duration

/** At most [maxEntries] entries, each kept for [ttl] after it was written, within [approximateMaxBytes]. */
data class MemoryPolicy(
    val maxEntries: Long,
    val ttl: Duration? = null,
    val approximateMaxBytes: Long? = null,
)
