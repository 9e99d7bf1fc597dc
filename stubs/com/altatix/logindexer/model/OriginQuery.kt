// Stand-in for the outside com.altatix.logindexer.model query: a log line whose origin in code is wanted.
package com.altatix.logindexer.model

/** [text] is the log line as printed; at most [limit] origins are returned. */
data class OriginQuery(val text: String, val limit: Int = 20)
