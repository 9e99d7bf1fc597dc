/*
 * Gives parsing its own share of Dispatchers.Default, capped at one thread fewer than the
 * processors, but never below one.
 */
package app.index

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers index work runs on. */
object IndexerDispatchers {
    private val parsing = Dispatchers.Default.limitedParallelism(maxOf(1, Runtime.getRuntime().availableProcessors() - 1))

    /** For parsing files: CPU-bound, leaving a core free. */
    fun parsing(): CoroutineDispatcher = parsing
}
