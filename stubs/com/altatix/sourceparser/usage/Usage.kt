// Stand-in for the outside com.altatix.sourceparser.usage types: what a place in the code is, and a member named there.
package com.altatix.sourceparser.usage

/** Whether a place is where a symbol is declared or where it is called. */
enum class UsageKind { DECLARATION, CALL }

/** A member [name], with the type that declares it when known. */
data class MemberPlace(val name: String, val owner: String?)
