// Stand-in for the outside com.altatix.git.GitShow: one commit's message and one file's diff, as data.
package com.altatix.git

/** [diff] is null when the commit did not touch the file; [tooLarge] means the diff was withheld. */
data class GitShow(
    val sha: String,
    val time: Long,
    val author: String,
    val subject: String,
    val body: String,
    val diff: String?,
    val tooLarge: Boolean,
)
