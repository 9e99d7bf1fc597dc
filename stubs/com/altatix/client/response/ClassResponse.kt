// Stand-in for the outside client's class view data: a class, its members, who uses it and what it calls.
package com.altatix.client.response

data class ClassResponse(
    val symbol: SymbolResponse,
    val header: CodeSpanResponse?,
    val members: List<SymbolResponse>,
    val usedBy: List<ClassUse>,
    /** Uses counted beyond the listed ones. */
    val moreUses: Int,
    val collaborators: List<ClassCollaborator>,
    /** Ids of members nothing inside the class calls. */
    val entryPoints: List<String>,
)

/** A use of the class from outside: [kind] is "constructs" or "calls", [member] the member used. */
data class ClassUse(
    val kind: String,
    val callerId: String,
    val caller: String,
    val file: String,
    val line: Int,
    val member: String,
    val confidence: String,
)

/** An owner the class's members call into, with its earliest call site. */
data class ClassCollaborator(
    val owner: String,
    val calls: Int,
    val calleeSamples: List<String>,
    val representativeFile: String,
    val representativeLine: Int,
)
