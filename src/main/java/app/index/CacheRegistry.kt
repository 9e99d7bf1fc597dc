/*
 * Keeps a list of named caches, each as a report supplier and a clear action, so the cache
 * diagnostics can list and clear them by name. Registering a name again replaces its earlier
 * entry. The copy-on-write list lets reports and clears iterate over a snapshot while other
 * threads register.
 */
package app.index

import com.altatix.cache.CacheReport
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The caches the app keeps, by display name, for the cache diagnostics: a report of each and a way
 * to clear it.
 */
class CacheRegistry {
    private class Registered(val name: String, val report: () -> CacheReport, val invalidator: () -> Unit)

    private val caches = CopyOnWriteArrayList<Registered>()

    fun register(name: String, report: () -> CacheReport, invalidator: () -> Unit) {
        /**
         * Removing before adding keeps names unique, and a name that is registered again moves to
         * the end of the report order.
         */
        caches.removeIf { it.name == name }
        caches.add(Registered(name, report, invalidator))
    }

    /** Registers a [LoadingCache], reported from its own counters. */
    fun add(name: String, cache: LoadingCache<*, *>) {
        register(
            name,
            {
                // The counters are read each time a report is built, not at registration, so every
                // report shows current numbers.
                val stats = cache.stats()
                CacheReport(
                    name = name,
                    kind = "memory",
                    entries = cache.size(),
                    hits = stats.hits,
                    misses = stats.misses,
                    loads = stats.loads,
                    failures = stats.failures,
                )
            },
            cache::invalidateAll,
        )
    }

    /** One report per registered cache, in registration order. */
    fun reports(): List<CacheReport> = caches.map { it.report() }

    /** Clears the cache named [name], or every cache when [name] is null; false when none is named so. */
    fun clear(name: String?): Boolean {
        // With a null name every entry matches, so the result is false only when nothing is
        // registered at all.
        val matching = caches.filter { name == null || it.name == name }
        matching.forEach { it.invalidator() }
        return matching.isNotEmpty()
    }

    companion object {
        /** "5s", "3m", "2h 5m". */
        fun formatDuration(d: Duration): String {
            val seconds = d.seconds
            // Works in whole seconds and leaves out a zero part: 120 gives "2m", 125 gives "2m 5s"
            // and 7500 gives "2h 5m". Seconds left over past whole hours are dropped.
            return when {
                seconds < 60 -> "${seconds}s"
                seconds < 3600 -> if (seconds % 60 == 0L) "${seconds / 60}m" else "${seconds / 60}m ${seconds % 60}s"
                else -> if (seconds % 3600 / 60 == 0L) "${seconds / 3600}h" else "${seconds / 3600}h ${seconds % 3600 / 60}m"
            }
        }
    }
}
