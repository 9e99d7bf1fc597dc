/*
 * Receives the index's user-facing events: searches and opened files as one-off calls, and
 * indexing work through begin, whose Handle reports the outcome through finish, fail or cancel.
 */
package com.altatix.workspace

import com.altatix.notification.Work

/** Tells the user what the index does: searches run, files opened, and indexing work with its outcome. */
interface Notifier {
    fun onSearch(query: String)

    fun onFileOpened(path: String)

    /** Starts reporting [work]; the returned handle ends it. */
    fun begin(work: Work): Handle

    /** One piece of reported work. */
    interface Handle {
        fun finish(summary: String)

        fun fail(message: String)

        fun cancel()
    }
}
