// Stand-in for the outside com.altatix.sourceparser.parse types: what the parser gives for one file.
package com.altatix.sourceparser.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.typeref.ParsedTypeRef

/** One parsed file: its package ([pkg], null when none), declarations, calls and type references. */
data class ParsedSource(
    val path: String,
    val language: Language,
    val pkg: String?,
    val symbols: List<ParsedSymbol>,
    val calls: List<ParsedCall>,
    val typeRefs: List<ParsedTypeRef>,
)

/**
 * A declaration. [id] is stable across re-parses of unchanged code and unique in a repository;
 * [owner] is the simple name of the enclosing type or ""; [language] is a language id; lines are
 * 1-based and inclusive. Callables carry their statement [blocks].
 */
data class ParsedSymbol(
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
    val blocks: List<ParsedBlock>,
)

/** A statement or control block of a callable: kind entry, branch, loop, assign, return, throw or call. */
data class ParsedBlock(
    val kind: String,
    val line: Int,
    val endLine: Int,
    val title: String,
    val syntax: String,
    val text: String,
)

/** A call made inside the callable [callerId]; [constructs] marks `new Foo(..)` / `Foo(..)`. */
data class ParsedCall(
    val callerId: String,
    val name: String,
    val receiver: String?,
    val receiverType: String?,
    val arguments: List<String>,
    val line: Int,
    val constructs: Boolean,
    val family: String,
)
