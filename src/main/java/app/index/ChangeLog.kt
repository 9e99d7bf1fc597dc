package app.index

import com.altatix.client.response.ChangesResponse
import com.altatix.client.response.FileChangeResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/**
 * Linear, bounded monotonic change feed. Each appended change gets a 1-based
 * sequence number; [changesSince] answers what changed since a caller's seq
 * (from the last `capacity` entries), or signals reset when the caller's cursor
 * fell out of the retained window.
 *
 * Lock-free: the log CAS-publishes immutable [Snapshot]s (seq + entries + window).
 */
class ChangeLog(private val capacity: Int = 5000) {

    private class Snapshot(
        val latestSeq: Long,
        val oldestSeq: Long,
        val entries: List<Pair<Long, FileChangeResponse>>,
    )

    private val state = MutableStateFlow(Snapshot(latestSeq = 0, oldestSeq = 0, entries = emptyList()))

    /** Sequence number of the most recent change. */
    val latestSeq: Long
        get() = state.value.latestSeq

    fun append(responses: Collection<FileChangeResponse>) {
        if (responses.isEmpty()) return
        while (true) {
            val snapshot = state.value
            val firstSeq = snapshot.latestSeq + 1
            // Seqs continue from the snapshot read in this iteration, so a retry renumbers them;
            // latestSeq 10 plus 3 responses gives 11, 12, 13.
            val appended = responses.mapIndexed { offset, response ->
                (firstSeq + offset) to response
            }
            // Oldest entries are dropped first; capacity 3 after seqs 1..5 keeps 3, 4, 5. A
            // negative capacity makes takeLast throw.
            val entries = (snapshot.entries + appended).takeLast(capacity)
            val next = Snapshot(
                latestSeq = snapshot.latestSeq + responses.size,
                oldestSeq = snapshot.oldestSeq,
                entries = entries,
            )
            // A lost race re-reads the state and rebuilds, so concurrent appends never share a
            // seq.
            if (state.compareAndSet(snapshot, next)) return
        }
    }

    /**
     * Discards the whole retained window. Cursors from before the call get a
     * reset, while future changes append normally.
     */
    fun invalidate() {
        while (true) {
            val snapshot = state.value
            // The bump gives watchers a newer snapshot to react to, and an oldestSeq past every
            // earlier cursor forces their reset.
            val next = Snapshot(
                latestSeq = snapshot.latestSeq + 1,
                oldestSeq = snapshot.latestSeq + 1,
                entries = emptyList(),
            )
            if (state.compareAndSet(snapshot, next)) return
        }
    }

    fun changesSince(seq: Long): ChangesResponse =
        computeChanges(state.value, seq)

    /**
     * Streams changes since [fromSeq] (or since the current seq when it is
     * negative): every new snapshot past the cursor emits a fresh delta, so a
     * gap in the retained window becomes a [ChangesResponse.reset].
     */
    fun changeFlow(fromSeq: Long): Flow<ChangesResponse> = flow {
        // A negative fromSeq starts from now instead of replaying retained entries.
        var cursor = if (fromSeq < 0) state.value.latestSeq else fromSeq
        // StateFlow may skip intermediate snapshots; the delta from the cursor still covers them
        // unless they were evicted.
        state.collect { snapshot ->
            if (snapshot.latestSeq > cursor) {
                val changes = computeChanges(snapshot, cursor)
                // Advancing to the snapshot's seq, also after a reset, keeps the same changes from
                // being emitted twice.
                cursor = changes.seq
                emit(changes)
            }
        }
    }

    private fun computeChanges(snapshot: Snapshot, seq: Long): ChangesResponse {
        if (seq < 0) return ChangesResponse(seq = snapshot.latestSeq, changes = emptyList())
        val entries = snapshot.entries
        // With no entries, latestSeq + 1 means a cursor at latestSeq shows no gap.
        val firstSeq = entries.firstOrNull()?.first ?: (snapshot.latestSeq + 1)
        // Reset when the cursor predates an invalidate, or entries just after it were evicted:
        // with 3..5 retained, seq 1 resets and seq 2 gets 3, 4, 5.
        val reset = seq < snapshot.oldestSeq || (seq + 1 < firstSeq && snapshot.latestSeq > seq)
        if (reset || entries.isEmpty()) {
            return ChangesResponse(seq = snapshot.latestSeq, changes = emptyList(), reset = reset)
        }
        // Entries are seq-ordered; binary-search the first entry newer than seq.
        var lo = 0
        var hi = entries.size
        while (lo < hi) {
            // ushr keeps the midpoint non-negative even if lo + hi overflows.
            val mid = (lo + hi) ushr 1
            if (entries[mid].first <= seq) lo = mid + 1 else hi = mid
        }
        // A cursor at or past latestSeq has nothing newer.
        if (lo >= entries.size) {
            return ChangesResponse(seq = snapshot.latestSeq, changes = emptyList(), reset = false)
        }
        val changes = ArrayList<FileChangeResponse>(entries.size - lo)
        for (idx in lo until entries.size) {
            changes.add(entries[idx].second)
        }
        return ChangesResponse(seq = snapshot.latestSeq, changes = changes, reset = false)
    }
}
