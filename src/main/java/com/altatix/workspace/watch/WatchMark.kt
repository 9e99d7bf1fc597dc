package com.altatix.workspace.watch

/** A position in a replayable file-event journal: the event [id] on [device]. */
data class WatchMark(
    val id: Long = 0,
    val device: String = "",
)
