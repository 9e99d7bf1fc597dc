// Stand-in for the outside com.altatix.git.blame.GitBlame: the lines one commit last changed, as data.
package com.altatix.git.blame

/** [sha], [time] and [author] are null for lines not committed yet; [lines] ascend. */
data class GitBlame(
    val sha: String?,
    val time: Long?,
    val author: String?,
    val subject: String,
    val body: String,
    val lines: List<Int>,
)
