/*
 * Assembles a class-focused view from the shared CodeIndexReader. It resolves a non-callable
 * symbol and gathers its members from the same file or directory. It then collects incoming uses
 * (constructions found by name, plus calls to non-constructor members) and outgoing calls grouped
 * by the callee's owner. It also takes a clipped declaration header and lists the members that no
 * sibling member calls. addUse deduplicates uses into an insertion-ordered map, and the companion
 * constants cap the header length, uses and collaborators.
 */
package app.index

import com.altatix.client.response.ClassCollaborator
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.ClassUse
import com.altatix.codeindexer.model.SymbolRow

/**
 * Builds ClassResponse class-focus views from the symbol and flow graphs.
 */
internal class ClassResponseBuilder(private val index: CodeIndexReader) {
    fun describeClass(className: String): ClassResponse? {
        // Returns null when the name is unknown, names a callable, or has kind "element".
        val type = index.graph.getSymbol(className)
            ?.takeIf { !it.callable && it.kind != "element" } ?: return null
        val typeDir = type.path.substringBeforeLast('/', "")

        // Keeps only members in the type's own file or its directory. They are sorted with
        // constructors first, then own-file members before sibling files, then by start line,
        // since false sorts before true.
        val members = index.graph.findMembers(type.name, type.language)
            .filter { it.path == type.path || it.path.substringBeforeLast('/', "") == typeDir }
            .sortedWith(
                compareBy<SymbolRow> { it.kind != "constructor" }
                    .thenBy { it.path != type.path }
                    .thenBy { it.startLine },
            )
        val memberIds = members.mapTo(mutableSetOf()) { it.id }

        val usesByOccurrence = linkedMapOf<String, ClassUse>()
        // Every call site of the type's name within its language family counts as a construction,
        // recorded with confidence "name".
        for ((nodeId, line) in index.graph.findCallSites(type.name, GraphStore.familyOf(type.language))) {
            addUse(memberIds, usesByOccurrence, "constructs", nodeId, line, type.name, "name")
        }
        for (member in members) {
            // Edges into constructors are dropped here, so constructions come only from the name
            // search above.
            index.getCallersOf(member.id).filter { it.type == "call" }
                .filter { member.kind != "constructor" }
                .forEach { edge ->
                    addUse(memberIds, usesByOccurrence, "calls", edge.from, edge.line,
                        member.name, edge.confidence)
                }
        }
        // Constructions come first, then all uses by file and line.
        val usedIn = usesByOccurrence.values
            .sortedWith(compareBy<ClassUse> { it.kind != "constructs" }.thenBy { it.file }.thenBy { it.line })

        // Calls from the members to symbols outside the class, grouped by the
        // callee's owner; each group points at its earliest call site.
        val reachable = members.flatMap { member ->
            index.getCalleesOf(member.id)
                .filter { it.type == "call" && it.to !in memberIds }
                .map { member to it }
        }
            .groupBy { (_, edge) -> index.getFlowNode(edge.to)?.owner.orEmpty() }
            .filterKeys { it.isNotEmpty() }
            .map { (owner, edges) ->
                val (representativeMember, representativeEdge) = edges.minBy { it.second.line }
                ClassCollaborator(
                    owner = owner,
                    calls = edges.size,
                    calleeSamples = edges.mapNotNull { index.getFlowNode(it.second.to)?.label }.distinct(),
                    representativeFile = representativeMember.path,
                    representativeLine = representativeEdge.line,
                )
            }
            .sortedWith(compareBy<ClassCollaborator> { -it.calls }.thenBy { it.owner })

        // The first member starting after the type line in the same file marks where the header
        // stops.
        val firstMemberLine = members
            .filter { it.path == type.path && it.startLine > type.startLine }
            .minOfOrNull { it.startLine }
        val declarationEndLine = minOf(
            type.endLine,
            (firstMemberLine ?: (type.endLine + 1)) - 1,
            type.startLine + MAX_DECLARATION_SPEC_LINES - 1,
        )
        // maxOf keeps the end no earlier than the start line, so at least that line is requested.
        val declaration = index.getLines(type.path, type.startLine, maxOf(type.startLine, declarationEndLine), 400)
        // Members that another member of the class calls.
        val calledMemberIds = members.flatMap { member ->
            index.getCalleesOf(member.id)
                .filter { it.type == "call" && it.to in memberIds && it.to != member.id }
                .map { it.to }
        }.toSet()
        // moreUses counts only the uses beyond the cap. For example, 100 uses show 80 and
        // report 20.
        return ClassResponse(
            symbol = type.toSymbolResponse(),
            header = declaration,
            members = members.map { it.toSymbolResponse() },
            usedBy = usedIn.take(MAX_CLASS_USES),
            moreUses = maxOf(0, usedIn.size - MAX_CLASS_USES),
            collaborators = reachable.take(MAX_CLASS_COLLABORATORS),
            // Entry points: non-constructor members no other member calls.
            entryPoints = members
                .filter { it.kind != "constructor" && it.id !in calledMemberIds }
                .map { it.id },
        )
    }

    private fun addUse(
        memberIds: Set<String>,
        out: MutableMap<String, ClassUse>,
        kind: String,
        from: String,
        line: Int,
        member: String,
        confidence: String,
    ) {
        // Calls from inside the class are not uses, and callers with no flow node are dropped.
        if (from in memberIds) return
        val node = index.getFlowNode(from) ?: return
        // The key is caller, line and target name, and putIfAbsent keeps the first entry, so an
        // earlier construction wins a collision. removePrefix drops the leading dot when the owner
        // is empty.
        out.putIfAbsent(
            "$from:$line:$member",
            ClassUse(kind, from, "${node.owner}.${node.label}".removePrefix("."), node.file, line, member, confidence),
        )
    }

    /**
     * Limits for header lines, listed uses and listed collaborators.
     */
    companion object {
        private const val MAX_DECLARATION_SPEC_LINES = 60
        private const val MAX_CLASS_USES = 80
        private const val MAX_CLASS_COLLABORATORS = 40
    }
}
