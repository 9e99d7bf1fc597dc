// Stand-in for the outside com.altatix.sourceparser.typeref.ParsedTypeRef: an import or a use of a type name.
package com.altatix.sourceparser.typeref

/**
 * A type reference. [kind] is "import", "extends", "implements", "annotation" or "type". An import
 * `a.b.C as D` gives name "C", qualifier "a.b", alias "D"; a wildcard import has name "*" and the
 * package as qualifier; a use `Outer.Name` gives name "Name" with qualifier "Outer".
 */
data class ParsedTypeRef(
    val name: String,
    val line: Int,
    val kind: String,
    val qualifier: String?,
    val alias: String?,
    val family: String,
)
