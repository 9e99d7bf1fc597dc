// Stand-in for the outside com.altatix.cache.CacheReport: one row of the cache diagnostics.
package com.altatix.cache

data class CacheReport(
    val name: String,
    val kind: String,
    val entries: Long,
    val estimatedBytes: Long? = null,
    val hits: Long = 0,
    val misses: Long = 0,
    val loads: Long = 0,
    val failures: Long = 0,
    val notes: String? = null,
)
