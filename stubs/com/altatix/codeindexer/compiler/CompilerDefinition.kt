// Stand-in for the outside com.altatix.codeindexer.compiler data: a definition a compiler's index recorded.
package com.altatix.codeindexer.compiler

/** A definition at [path]:[line] (1-based); [kind] "term" marks a member. */
data class CompilerDefinition(val path: String, val line: Int, val name: String, val kind: String)
