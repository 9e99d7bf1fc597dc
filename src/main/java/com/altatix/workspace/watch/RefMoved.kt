package com.altatix.workspace.watch

/**
 * A ref moving from [old] to [new] in [repo].
 */
data class RefMoved(val ref: String, val old: String?, val new: String?, val repo: String = "")
