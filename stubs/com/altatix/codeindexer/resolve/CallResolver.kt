// Stand-in for the outside com.altatix.codeindexer.resolve call resolver: links parsed calls to the callables they name.
package com.altatix.codeindexer.resolve

import com.altatix.client.response.FlowEdge
import com.altatix.codeindexer.model.TypeRefRow

/**
 * Resolves calls by name within a language family group, narrowed by receiver type, static owner or the
 * caller's own owner; a receiver whose type the project does not declare is a library call and stays unlinked. An edge's confidence says which rule picked it; a call left with no or several
 * candidates is unresolved.
 */
object CallResolver {
    data class Callable(val id: String, val name: String, val owner: String, val kind: String, val family: String)

    data class Call(
        val callerId: String,
        val name: String,
        val receiver: String?,
        val receiverType: String?,
        val arguments: List<String>,
        val line: Int,
        val constructs: Boolean,
        val family: String,
    )

    /** [edges] are "call" edges plus one "data" edge per argument; [unresolved] counts calls with no single target. */
    data class Resolution(val edges: List<FlowEdge>, val unresolved: Int)

    private val groups = listOf(setOf("java", "kotlin", "scala", "groovy"), setOf("swift", "c"))

    private fun group(family: String): Set<String> = groups.firstOrNull { family in it } ?: setOf(family)

    /** [supertypes] maps a type's simple name to the simple names it extends or implements. */
    fun resolve(
        callables: List<Callable>,
        calls: List<Call>,
        typeRefs: List<TypeRefRow> = emptyList(),
        supertypes: Map<String, Set<String>> = emptyMap(),
    ): Resolution {
        val byName = callables.groupBy { it.name }
        val byId = callables.associateBy { it.id }
        // import a.B as C: the local name C stands for the type B, in the file that declares the import only.
        val aliases = typeRefs.filter { it.alias != null }.groupBy { it.path }.mapValues { (_, refs) -> refs.associate { it.alias!! to it.name } }
        val owners = callables.mapTo(HashSet()) { it.owner }
        val edges = ArrayList<FlowEdge>()
        val seen = HashSet<String>()
        var unresolved = 0
        for (call in calls) {
            val families = group(call.family)
            val named = byName[call.name].orEmpty().filter { it.family in families }
            val (targets, confidence) = pick(call, named, byId[call.callerId], aliases[fileOf(call.callerId)].orEmpty(), owners, supertypes)
            if (targets.size != 1) {
                // A construction of a type without a declared constructor is not a missed call.
                if (!(call.constructs && named.none { it.kind == "constructor" })) unresolved++
                continue
            }
            val to = targets.single().id
            val id = "${call.callerId}>$to@${call.line}"
            if (!seen.add(id)) continue
            edges += FlowEdge(id, call.callerId, to, "call", call.line, call.name, confidence)
            call.arguments.forEachIndexed { i, arg ->
                if (arg.isNotBlank()) edges += FlowEdge("$id#$i", call.callerId, to, "data", call.line, arg.trim(), confidence)
            }
        }
        return Resolution(edges, unresolved)
    }

    private fun pick(
        call: Call, named: List<Callable>, caller: Callable?, aliases: Map<String, String>, owners: Set<String>,
        supertypes: Map<String, Set<String>>,
    ): Pair<List<Callable>, String> {
        if (call.constructs) return named.filter { it.kind == "constructor" && (it.owner == call.name || it.owner.isEmpty()) } to "constructor"
        val candidates = named.filter { it.kind != "constructor" }
        val type = call.receiverType?.let { aliases[it] ?: it }?.substringBefore('<')?.substringAfterLast('.')
        if (type != null) {
            val owned = candidates.filter { it.owner == type }
            if (owned.isNotEmpty()) return owned to "receiver-type"
            inherited(candidates, type, supertypes)?.let { return it to "inherited" }
            // A receiver of a type the project does not declare (a library type) calls that type's method.
            if (type !in owners) return emptyList<Callable>() to "external"
        }
        val receiver = call.receiver?.let { aliases[it] ?: it }?.substringAfterLast('.')
        if (receiver != null && receiver.firstOrNull()?.isUpperCase() == true) {
            val owned = candidates.filter { it.owner == receiver }
            if (owned.isNotEmpty()) return owned to "static-owner"
            if (receiver !in owners) return emptyList<Callable>() to "external"
        }
        if (receiver == null || receiver == "this" || receiver == "super") {
            val mine = candidates.filter { caller != null && it.owner == caller.owner }
            if (mine.isNotEmpty()) return mine to "same-owner"
            if (caller != null && caller.owner.isNotEmpty()) inherited(candidates, caller.owner, supertypes)?.let { return it to "inherited" }
        }
        if (receiver == null || receiver == "this" || receiver == "super") {
            // Without a receiver only a top-level function or a member reachable from the caller's own file
            // (outer, nested or companion types) can be meant; a member of another file's class would be a call
            // on an implicit lambda receiver, such as a library builder's.
            val reachable = candidates.filter { it.owner.isEmpty() || caller != null && fileOf(it.id) == fileOf(caller.id) }
            if (reachable.size == 1) return reachable to if (candidates.size == 1) "unique-name" else "top-level"
            return reachable to "ambiguous"
        }
        // A receiver of unknown type calling a name the standard library's common types carry is most likely
        // that library call.
        if (call.name in LIBRARY_NAMES) return emptyList<Callable>() to "external"
        if (candidates.size == 1) return candidates to "unique-name"
        return candidates to "ambiguous"
    }

    /** The file part of a parser id (`path#Owner.name(n)`). */
    private fun fileOf(id: String) = id.substringBefore('#')

    /** Method names of the JDK's and Kotlin's strings, collections, streams, maps and objects. */
    private val LIBRARY_NAMES = setOf(
        "isEmpty", "isNotEmpty", "isBlank", "isNotBlank", "size", "length", "get", "set", "put", "add", "addAll", "remove",
        "removeAll", "clear", "contains", "containsKey", "containsAll", "indexOf", "first", "last", "firstOrNull", "lastOrNull",
        "map", "mapNotNull", "filter", "filterNot", "flatMap", "forEach", "any", "all", "none", "count", "sum", "sumOf",
        "sorted", "sortedBy", "sortedWith", "reversed", "distinct", "take", "drop", "joinToString", "toList", "toSet",
        "toMap", "toString", "equals", "hashCode", "compareTo", "lines", "split", "trim", "substring", "startsWith",
        "endsWith", "replace", "lowercase", "uppercase", "format", "append", "appendLine", "close", "use", "let", "also",
        "apply", "run", "stream", "collect", "iterator", "next", "hasNext", "getOrNull", "getOrElse", "getOrPut",
        "orEmpty", "entries", "keys", "values", "read", "write", "flush", "start", "stop", "join", "await", "invoke",
    )

    /** The candidates owned by the nearest supertype of [type] that declares one, or null. */
    private fun inherited(candidates: List<Callable>, type: String, supertypes: Map<String, Set<String>>): List<Callable>? {
        val seen = hashSetOf(type)
        var level = supertypes[type].orEmpty()
        while (level.isNotEmpty()) {
            val owned = candidates.filter { it.owner in level }
            if (owned.isNotEmpty()) return owned
            seen += level
            level = level.flatMap { supertypes[it].orEmpty() }.filterTo(HashSet()) { it !in seen }
        }
        return null
    }
}
