/*
 * Caches coroutine-loaded values in an access-ordered LinkedHashMap guarded by its own lock. get
 * stores a lazily started Deferred before awaiting it, so concurrent callers of one key share one
 * load. After the await, a failure removes the entry only if it is still the stored one. The first
 * caller to see a success weighs the value and runs evict.
 */
package app.index

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.util.concurrent.atomic.AtomicLong

/**
 * A cache whose values are loaded on a miss, once per key even when callers ask at the same time.
 * Loads run in [scope]. Entries are bounded by [config]: count (least recently used first), write age
 * measured with [clock] (nanoseconds, default [System.nanoTime]), and the summed [weigher] weight.
 * A failed load is not kept.
 */
class LoadingCache<K : Any, V : Any>(
    private val scope: CoroutineScope,
    private val config: MemoryPolicy,
    clock: (() -> Long)? = null,
    private val weigher: ((V) -> Long)? = null,
) {
    class Stats(val hits: Long, val misses: Long, val loads: Long, val failures: Long)

    private class Entry<V>(val value: Deferred<V>, val writtenAt: Long) {
        @Volatile var weight: Long = 0
        @Volatile var loaded = false
    }

    private val clock: () -> Long = clock ?: System::nanoTime
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private val hits = AtomicLong()
    private val misses = AtomicLong()
    private val loads = AtomicLong()
    private val failures = AtomicLong()

    suspend fun get(key: K, loader: suspend () -> V): V {
        val entry = synchronized(entries) {
            val found = entries[key]?.takeUnless { expired(it) }
            if (found != null) {
                hits.incrementAndGet()
                found
            } else {
                misses.incrementAndGet()
                // With LAZY start the load begins when the first caller awaits, outside the lock;
                // later callers find the stored Deferred and count as hits.
                Entry(scope.async(start = CoroutineStart.LAZY) { loader() }, this.clock()).also { entries[key] = it }
            }
        }
        val value = try {
            entry.value.await()
        } catch (e: Throwable) {
            synchronized(entries) {
                // This is an identity check, so an entry that was replaced or invalidated
                // meanwhile is neither removed nor counted as failed.
                if (entries[key] === entry) {
                    entries.remove(key)
                    failures.incrementAndGet()
                }
            }
            throw e
        }
        synchronized(entries) {
            // Every waiting caller reaches here; the loaded flag lets only the first one count the
            // load and run evict.
            if (entries[key] === entry && !entry.loaded) {
                entry.loaded = true
                loads.incrementAndGet()
                // Without a weigher each entry weighs 1, and evict then ignores the byte bound.
                entry.weight = weigher?.invoke(value) ?: 1L
                evict()
            }
        }
        return value
    }

    fun invalidate(key: K) {
        synchronized(entries) { entries.remove(key) }
    }

    fun invalidateIf(predicate: (K) -> Boolean) {
        synchronized(entries) { entries.keys.removeIf(predicate) }
    }

    fun invalidateAll() {
        synchronized(entries) { entries.clear() }
    }

    fun size(): Long = synchronized(entries) { entries.size.toLong() }

    fun stats(): Stats = Stats(hits.get(), misses.get(), loads.get(), failures.get())

    private fun expired(entry: Entry<V>): Boolean {
        val ttl = config.ttl ?: return false
        return clock() - entry.writtenAt >= ttl.toNanos()
    }

    /** Drops expired entries, then the least recently used finished ones until the bounds hold. */
    private fun evict() {
        // Only finished entries are dropped for age here; get already treats an expired entry as a
        // miss.
        entries.values.removeIf { it.value.isCompleted && expired(it) }
        val iterator = entries.values.iterator()
        var weight = entries.values.sumOf { it.weight }
        val maxBytes = config.approximateMaxBytes
        while (iterator.hasNext() &&
            (entries.size > config.maxEntries || (maxBytes != null && weigher != null && weight > maxBytes))
        ) {
            val oldest = iterator.next()
            // Entries still loading are passed over, so the loop can stop with the bounds still
            // exceeded when only loads remain.
            if (!oldest.value.isCompleted) continue
            weight -= oldest.weight
            iterator.remove()
        }
    }
}
