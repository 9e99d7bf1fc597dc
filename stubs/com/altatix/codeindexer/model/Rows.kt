// Stand-in for the outside com.altatix.codeindexer.model rows: what the index stores per symbol, type reference and import.
package com.altatix.codeindexer.model

/** One declaration; [language] is the language id, [owner] the enclosing type's simple name or "". */
data class SymbolRow(
    val id: String,
    val path: String,
    val name: String,
    val owner: String,
    val kind: String,
    val callable: Boolean,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val snippet: String,
) {
    val qualified: String get() = if (owner.isBlank()) name else "$owner.$name"
}

/** A use of a type name in [path]; kind "import" rows are imports ([name] "*" for a wildcard, [alias] the local name). */
data class TypeRefRow(
    val path: String,
    val name: String,
    val line: Int,
    val kind: String,
    val qualifier: String?,
    val alias: String?,
    val family: String,
)

/** A declared type. */
data class TypeName(val name: String, val qualified: String, val path: String, val kind: String, val language: String)

/** One import binding of a file. */
data class ImportedName(val path: String, val name: String, val qualifier: String?, val alias: String?)
