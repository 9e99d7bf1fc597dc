// Stand-in for the outside com.altatix.git.GitLogEntry: one commit of a log, as data.
package com.altatix.git

/** [time] is the author time in epoch milliseconds; [body] is the message without its subject line. */
data class GitLogEntry(
    val sha: String,
    val time: Long,
    val author: String,
    val subject: String,
    val body: String,
    val files: List<String>,
)
