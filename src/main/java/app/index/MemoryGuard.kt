package app.index

import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage

/**
 * Requests a full GC when committed heap is large.
 */
object MemoryGuard {
  // Collect only past 512 MiB of committed heap.
  private const val COLLECT_THRESHOLD_BYTES = 512L shl 20

  /**
   * Pure decision: collect only when [parsedFiles] is at least 1000 and
   * committed heap crossed [COLLECT_THRESHOLD_BYTES].
   */
  fun shouldCollect(parsedFiles: Int, usage: MemoryUsage): Boolean =
    parsedFiles >= 1000 && usage.committed >= COLLECT_THRESHOLD_BYTES

  /**
   * Requests a GC when [shouldCollect] allows it.
   *
   * @return GC wall time in ms, or null when no collection was requested.
   */
  fun collectIfNeeded(parsedFiles: Int): Long? {
    if (!shouldCollect(parsedFiles, ManagementFactory.getMemoryMXBean().heapMemoryUsage)) return null
    val start = System.nanoTime()
    // System.gc is only a request; the JVM may ignore it, so the returned time can be near zero.
    System.gc()
    // Integer division truncates, so 1,999,999 ns reports 1 ms.
    return (System.nanoTime() - start) / 1_000_000
  }
}
