// Stand-in for the outside com.altatix.sourceparser.declaration.MemberOverrides: finds the types in a file that inherit from a type.
package com.altatix.sourceparser.declaration

import com.altatix.sourceparser.SourceParser

/** Subtype declarations, found with the line- and brace-based stand-in parser. */
object MemberOverrides {
    /** Where a name stands: 1-based [line], 0-based [character]. */
    data class Place(val line: Int, val character: Int)

    /** A type declared in a file whose supertypes name the searched type. */
    data class Subtype(val name: String, val place: Place)

    /** The types declared in [source] (the text of [path]) that extend or implement a type whose simple name is [target]. */
    fun findSubtypes(path: String, source: String, target: String): List<Subtype> =
        SourceParser.typeHeaders(path, source)
            .filter { header -> header.supertypes.any { it.substringBefore('<').substringAfterLast('.').trim() == target } }
            .map { Subtype(it.name, Place(it.line, it.character)) }
}
