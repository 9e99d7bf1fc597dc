// Stand-in for the outside com.altatix.notification work item: one piece of work reported to the user.
package com.altatix.notification

data class Work(val kind: String, val label: String, val detail: String)
