package com.altatix.workspace

/** A type declared in [path] at [line]:[character] that extends or implements the type asked for. */
data class IndexedSubtype(val path: String, val line: Int, val character: Int, val name: String)
