package app.index

import com.altatix.client.response.FileUsageGroup
import com.altatix.client.response.FileUsageSite
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowNode
import com.altatix.client.response.TypeLink
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.declaration.MemberOverrides
import com.altatix.sourceparser.usage.MemberPlace
import com.altatix.workspace.IndexedSubtype
import java.nio.file.Files

/**
 * Locates where the symbols of a file or directory are used, where a member is used, and which types
 * inherit from a given type.
 */
class UsageFinder(private val reader: CodeIndexReader) {

    /** One usage of the target node inside [file]. [kind] is set when this site is a type usage. */
    private class UsageSite(
        val file: String,
        val nodeId: String,
        val line: Int,
        val toId: String,
        val name: String,
        val confidence: String,
        val kind: String? = null,
    )

    /**
     * Every use, from outside [path], of the entities located in [path]: constructions of its symbols,
     * call edges into its flow nodes, and type links pointing at it. The sites are grouped per file.
     */
    fun findUsages(path: String, recursive: Boolean): FileUsagesResponse {
        /**
         * Leading and trailing slashes are dropped so the path compares directly with stored file
         * paths.
         */
        val clean = path.trim('/')
        val nodes = reader.findNodesInFile(clean, recursive)

        // "callerNodeId:line:targetLabel" -> site
        val sites = LinkedHashMap<String, UsageSite>()
        fun addSite(nodeId: String, line: Int, toId: String, name: String, confidence: String) {
            val node = reader.getFlowNode(nodeId) ?: return
            val file = node.file ?: return
            // Only usages from outside the searched scope count.
            if (inScope(recursive, clean, file)) return
            // The key ignores the target id, so two in-scope symbols with the same name at one
            // construction collapse into one site. putIfAbsent keeps the first, so construction
            // sites, added before call edges, keep their "name" confidence.
            val key = "$nodeId:$line:$name"
            sites.putIfAbsent(key, UsageSite(file, nodeId, line, toId, name, confidence))
        }

        // Construction usages of the symbols declared in scope, matched by name and language family.
        val constructed = reader.graph.findSymbolsInFileRecursive(clean, recursive)
        /**
         * The key pairs the name with the language family, so a construction only matches a
         * same-named symbol of the same family.
         */
        val constructedByKey = constructed.groupBy { it.name to GraphStore.familyOf(it.language) }
        for (construction in reader.graph.findConstructions(constructedByKey.keys.map { it.first })) {
            val targets = constructedByKey[construction.name to construction.family] ?: continue
            for (target in targets) {
                addSite(
                    construction.callerId,
                    construction.line,
                    target.id,
                    "${target.name}()",
                    "name",
                )
            }
        }

        // Callers of the flow nodes in scope
        for (node in nodes) {
            // Only "call" edges count. Other edge types into the node are ignored.
            for (edge in reader.getCallersOf(node.id).filter { it.type == "call" }) {
                // An empty owner would leave a leading dot, so it is stripped.
                val name = "${node.owner}.${node.label}".removePrefix(".")
                addSite(edge.from, edge.line, node.id, name, edge.confidence)
            }
        }

        // Type links pointing into the scope; links whose source lies inside the scope itself are dropped.
        val typeLinks = reader.graph.findUsagesOf(clean, recursive).filterNot { inScope(recursive, clean, it.from) }
        // (file, line) pairs already covered by a construction or call site.
        val functionSites = sites.values.map { it.file to it.line }.toSet()
        // Files that already have a call site or a non-import type link: an import there adds nothing.
        val useFiles = functionSites.map { it.first }.toSet() + typeLinks
            .filter { it.kind != "import" }
            .map { it.from }
        /**
         * Caches each file's nodes so several links in one file look them up once.
         */
        val nodesByFile = HashMap<String, List<FlowNode>>()
        /**
         * Innermost means the enclosing node that starts latest. Returns null when no node covers
         * the line, and the site then gets an empty node id.
         */
        fun enclosingNode(file: String, line: Int): FlowNode? =
            nodesByFile.computeIfAbsent(file) { reader.findNodesInFile(it, false) }
                .filter { it.startLine <= line && line <= it.endLine }
                .maxByOrNull { it.startLine }
        for (link in typeLinks) {
            val fileHasOtherUse = link.from in useFiles
            // An import is kept only when its file has no other use of the scope.
            val isImportNoise = link.kind == "import" && fileHasOtherUse
            // A type link on a line that already holds a construction or call site would only
            // repeat it.
            val bareTypeDuplicate = (link.from to link.line) in functionSites
            if (bareTypeDuplicate || isImportNoise) continue
            // Attribute the link to the innermost flow node enclosing its line.
            val enclosing = enclosingNode(link.from, link.line)
            // The ":type:" segment keeps type-link keys apart from call-site keys, which start
            // with a node id.
            val key = "${link.from}:${link.line}:type:${link.name}"
            sites.putIfAbsent(key, UsageSite(link.from, enclosing?.id ?: "", link.line, link.toId ?: "", link.name, link.confidence, link.kind))
        }

        // Group by file; at most 500 sites are listed across all files.
        val byFile = LinkedHashMap<String, MutableList<UsageSite>>()
        for (site in sites.values) byFile.getOrPut(site.file) { mutableListOf() }.add(site)

        /**
         * Counted before the 500 cap, so the omitted figure below is the total minus the sites
         * actually listed.
         */
        val totalSites = sites.size
        /**
         * One budget shared by all groups: a group may be cut short, and once it reaches zero the
         * remaining files get no group at all.
         */
        var remaining = 500
        val groups = byFile.entries
            // Test files last; within each, busiest files first, then by path.
            .sortedWith(compareBy<Map.Entry<String, List<UsageSite>>>({ PathRules.isTestFile(it.key) }, { -it.value.size }, { it.key }))
            .mapNotNull { (file, list) ->
                if (remaining <= 0) return@mapNotNull null
                // An unreadable file still gets its sites, with empty code text, instead of
                // failing the whole response.
                val lines = try {
                    Files.readAllLines(reader.rootDir.resolve(file))
                } catch (e: Throwable) {
                    emptyList<String>()
                }
                val top = list.sortedWith(compareBy<UsageSite>({ it.line }, { it.name })).take(remaining)
                val topSites = top.map { site ->
                    val name = reader.getFlowNode(site.nodeId)?.let { "${it.owner}.${it.label}".removePrefix(".") }
                        ?: file.substringAfterLast('/')
                    // Site lines are 1-based. A line past the end of the file gives empty text.
                    val code = lines.getOrNull(site.line - 1)?.trim().orEmpty()
                    if (site.kind != null)
                        FileUsageSite(site.line, code, site.nodeId, name, site.toId, site.name, site.confidence, "type", site.kind)
                    else
                        FileUsageSite(site.line, code, site.nodeId, name, site.toId, site.name, site.confidence)
                }
                remaining -= topSites.size
                FileUsageGroup(file, topSites, PathRules.isTestFile(file))
            }
        fun countOf(group: FileUsageGroup) = group.sites.size
        /**
         * Counts every test-file site, including those dropped by the cap.
         */
        val testRefCount = byFile.entries.filter { PathRules.isTestFile(it.key) }.sumOf { it.value.size }
        fun listedSiteCount() = groups.sumOf { countOf(it) }

        /**
         * The symbol count covers both flow nodes and symbols declared in scope.
         */
        return FileUsagesResponse(
            clean,
            recursive,
            nodes.size + constructed.size,
            groups,
            totalSites,
            totalSites - listedSiteCount(),
            testRefCount,
        )
    }

    /**
     * Resolves where the member described by [place] is used. With a declaring owner, the owning type is
     * resolved first and only files that reference it, share its package, or are linked to it are scanned for
     * the member. Without an owner the name is resolved as a type and its type links, call sites and textual
     * uses in its own file are collected. Returns the searched name with the usage locations, or null when
     * the symbol can't be found or has no usages.
     */
    fun findMemberLocations(path: String, line: Int, place: MemberPlace): Pair<String, List<Pair<String, Int>>>? {
        val owner = place.owner
        return if (owner != null) locateOwnedSymbol(path, line, place.name, owner) else locateSymbol(path, line, place.name)
    }

    /** Type links in [row]'s file that target [row]: by id, or by name when the link is unresolved. */
    private fun rowLinks(row: SymbolRow): List<TypeLink> =
        reader.graph.findUsagesOf(row.path, false).filter { it.toId == row.id || (it.toId == null && it.name == row.name) }

    private fun locateSymbol(path: String, line: Int, name: String): Pair<String, List<Pair<String, Int>>>? {
        val inFile = reader.graph.getSymbolsInFile(path)
        // A symbol whose range covers the given line wins. Otherwise the first non-callable search
        // hit is used.
        val symbol = inFile.firstOrNull { !it.callable && it.kind != "element" && it.name == name && line in it.startLine..it.endLine }
            ?: SymbolSearch(reader).searchSymbols(name, path).firstOrNull { !it.callable && it.kind != "element" }
            ?: return null
        val links = rowLinks(symbol)
        val callSites = reader.graph.findCallSites(symbol.name, GraphStore.familyOf(symbol.language)).mapNotNull { (nodeId, callLine) ->
            reader.getFlowNode(nodeId)?.file?.let { file -> file to callLine }
        }.toSet()
        // Import links are dropped in files that already have a call site or a non-import type link.
        val useFiles = callSites.map { it.first }.toSet() + links.filter { it.kind != "import" }.map { it.from }
        // A call site and a type link on the same line count once. Insertion order keeps call
        // sites first.
        val usages = LinkedHashSet<Pair<String, Int>>(callSites)
        for (link in links) {
            if (link.kind == "import" && link.from in useFiles) continue
            usages.add(link.from to link.line)
        }
        // Textual pass over the symbol's own file; the declaration line itself is not a usage.
        val declarationSource = reader.readSource(symbol.path)
        if (declarationSource != null) {
            for (usageLine in LineRangeScanner.scanLines(symbol.path, declarationSource, symbol.name, null, null)) {
                usages.add(symbol.path to usageLine)
            }
        }
        // Removed again after the textual pass, so the declaration line never appears in the
        // result.
        usages.remove(symbol.path to symbol.startLine)
        if (usages.isEmpty()) return null
        return symbol.name to usages.toList()
    }

    /** True when [ref] names the owning [type] or the member [memberName], directly or through its qualifier. */
    private fun referencesType(ref: TypeRefRow, type: SymbolRow, memberName: String): Boolean {
        if (ref.name == type.name || ref.name == memberName) return true
        val qualifier = ref.qualifier
        // The dot means "Outer.Name" matches while "OtherName" does not. A bare qualifier must
        // equal the name exactly.
        return (qualifier != null && qualifier.endsWith(".${type.name}")) || qualifier == type.name
    }

    private fun locateOwnedSymbol(path: String, line: Int, name: String, owner: String): Pair<String, List<Pair<String, Int>>>? {
        val ownerRow = reader.graph.getSymbolsInFile(path)
            .firstOrNull { !it.callable && it.kind != "element" && it.name == owner && line in it.startLine..it.endLine }
            ?: SymbolSearch(reader).searchSymbols(owner, path).firstOrNull { !it.callable && it.kind != "element" }
            ?: return null

        // Files linked to the declaring type: its own file, type links to it, and files of its call sites.
        val typeFiles = mutableSetOf(ownerRow.path)
        for (link in rowLinks(ownerRow)) typeFiles.add(link.from)
        for ((nodeId, _) in reader.graph.findCallSites(ownerRow.name, GraphStore.familyOf(ownerRow.language))) {
            reader.getFlowNode(nodeId)?.file?.let { typeFiles.add(it) }
        }
        val ownerPackage = reader.graph.packageOf(ownerRow.path)
        // Several matches can share a file, so paths are made distinct.
        val refCandidates = reader.searchIndex.findMatches(name, typeFiles, 200).map { it.path }.distinct()

        // A file mentioning the member qualifies when it is linked to the type, shares its package, or has a
        // type reference naming the type or the member.
        val candidates = refCandidates.filter { file ->
            file in typeFiles ||
                (ownerPackage != null && reader.graph.packageOf(file) == ownerPackage) ||
                reader.graph.getTypeRefs(file).any { referencesType(it, ownerRow, name) }
        }

        val usages = LinkedHashSet<Pair<String, Int>>()
        for (file in candidates) {
            val source = reader.readSource(file) ?: continue
            // In the owner's own file only lines inside the owner's declaration are scanned. Other
            // files are scanned in full.
            val within = if (file == ownerRow.path) ownerRow.startLine..ownerRow.endLine else null
            for (usageLine in LineRangeScanner.scanLines(file, source, name, ownerRow.name, within)) {
                usages.add(file to usageLine)
            }
        }
        if (usages.isEmpty()) return null
        return name to usages.toList()
    }

    /** Subtypes declared in up to 100 files that inherit from a type whose simple name is [target]. */
    fun listSubtypes(target: String): List<IndexedSubtype> {
        // A blank name returns empty without querying the store.
        if (target.isBlank()) return emptyList()
        // The cap applies to files, not to subtypes; one file may yield several.
        val files = reader.graph.findHeritageFiles(target).take(100)
        val result = mutableListOf<IndexedSubtype>()
        for (file in files) {
            val source = reader.readSource(file) ?: continue
            for (match in MemberOverrides.findSubtypes(file, source, target)) {
                result.add(IndexedSubtype(file, match.place.line, match.place.character, match.name))
            }
        }
        return result
    }

    companion object {
        /** A site is in scope when it lives inside the searched file/dir (or anywhere, at the repo root). */
        private fun inScope(recursive: Boolean, clean: String, file: String): Boolean =
            if (recursive) clean.isEmpty() || file == clean || file.startsWith("$clean/") else file == clean
    }
}
