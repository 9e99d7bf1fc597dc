package com.altatix.workspace.watch

import java.nio.file.Path

/**
 * What a [app.index.FileWatcher] heard about its root.
 */
sealed interface Heard {
    /** Anything may have changed; the listener rechecks the whole root. */
    data class Everything(val reason: String) : Heard

    /** One absolute [path] was "created", "deleted" or "modified". */
    data class Change(val path: Path, val kind: String, val directory: Boolean) : Heard

    /** Every change up to [mark] has been delivered. */
    data class UpTo(val mark: WatchMark) : Heard
}
