package com.altatix.workspace.watch

/**
 * A position in a replayable file-event journal: the event [id] on [device]. [reparse] and
 * [filteredAll] are flags folded into a pending mark while its batch is indexed.
 */
data class WatchMark(
    val id: Long = 0,
    val device: String = "",
    val reparse: Boolean = false,
    val filteredAll: Boolean = false,
) {
    /**
     * Folds [other] into this mark: its position wins when it names a device, [reparse] is kept once
     * set, and [filteredAll] is the latest batch's.
     */
    operator fun plus(other: WatchMark): WatchMark =
        WatchMark(
            id = if (other.device.isNotEmpty()) other.id else id,
            device = other.device.ifEmpty { device },
            reparse = reparse || other.reparse,
            filteredAll = other.filteredAll,
        )

    companion object {
        val EMPTY = WatchMark()
    }
}
