// A plain stand-in for the model that writes the codebase map: it answers from the open folder's index and files.
package app.index.knowledge

import app.index.CodeIndex
import app.index.ExcludedNames
import app.index.GitCommand
import app.index.PathRules
import app.index.ProjectKnowledge
import app.index.ToolResults
import com.altatix.client.response.FlowEdge
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.process.ProcessRunner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/** The codebase map of the folder [workspace] has open, worked out anew on every call. */
class FolderKnowledge(private val workspace: CodeIndex) : ProjectKnowledge {

    /** The overview: modules with their files, which module calls which, entry points and circles. */
    override suspend fun fetchDomains(): String {
        val f = folder()
        val out = StringBuilder("Codebase map of ${f.root.name}: ${count(f.files.size, "source file")} in ${count(f.byModule.size, "module")} (by package, else folder).\n")
        out.items("Modules", f.byModule.map { (module, files) ->
            "$module (${count(files.size, "file")})" + files.take(MAX_LISTED).joinToString("") { "\n  $it: ${f.summary(it)}" } +
                if (files.size > MAX_LISTED) "\n  … and ${files.size - MAX_LISTED} more" else ""
        })
        out.items("Which module calls which, from the call edges", f.moduleCalls.map { (pair, edges) ->
            "${pair.first} -> ${pair.second}: ${count(edges.size, "call")}, e.g. ${f.site(edges[0])}"
        })
        out.items("Entry points", f.entries.map { "${it.qualified} (${it.path}:${it.startLine})" })
        out.items("Modules that depend on each other in a circle", f.circles().map { it.joinToString(" -> ") })
        return out.toString().trimEnd()
    }

    /** One file's place on the map, or null when [file] is not on it. */
    override suspend fun fetchImpactOf(file: String): String? {
        val f = folder()
        if (file !in f.fileSet) return null
        val module = f.moduleOf(file)
        val doc = f.leadingDoc(file)
        val out = StringBuilder("$file\nModule: $module (${count(f.byModule[module]?.size ?: 0, "file")})\n")
        out.append("Role: ${doc?.second ?: "no leading doc comment; ${f.summary(file)}"}${doc?.let { " (line ${it.first})" }.orEmpty()}\n")
        out.items("Declares", f.symbolsOf(file).map { "${it.kind} ${it.qualified} (line ${it.startLine})" })
        out.items("Called from", f.calls.filter { f.fileOf(it.to) == file && f.fileOf(it.from) != file }.map(f::site))
        out.items("Calls into", f.calls.filter { f.fileOf(it.from) == file && f.fileOf(it.to) != file }.map(f::site))
        out.items("Files using its types", f.links.filter { f.fileOf(it.toId!!) == file && it.from != file }.map { it.from }.distinct())
        return out.toString().trimEnd()
    }

    /** The files whose summary, declarations or path match [query], at most [limit] of them. */
    override suspend fun fetchFileSummary(query: String, limit: Int): String {
        val f = folder()
        val wanted = words(query).distinct()
        if (wanted.isEmpty()) return "\"$query\" has no word to look for."
        val matches = f.files.associateWith { path ->
            val tags = f.tags(path)
            wanted.associateWith { w -> tags.filter { similar(stem(w), it.first) }.maxOfOrNull { it.second } }.filterValues { it != null }
        }.filterValues { it.isNotEmpty() }
        // A word few files match weighs more than one most files match.
        val rarity = wanted.associateWith { w -> Math.log((f.files.size + 1.0) / (1 + matches.values.count { w in it })) + 1 }
        val hits = matches.entries.sortedWith(compareBy({ -it.value.entries.sumOf { (w, weight) -> weight!! * rarity.getValue(w) } }, { it.key }))
        if (hits.isEmpty()) return "No file's summary or tags match \"$query\" among ${count(f.files.size, "file")}."
        return "Files whose summary or tags match \"$query\" (${hits.size} of ${f.files.size}):\n" + hits.take(limit).joinToString("\n") { (path, m) ->
            "- $path (matches ${m.keys.joinToString()})\n  Summary: ${f.summary(path)}\n  Tags: ${f.tags(path).map { it.first }.distinct().take(12).joinToString()}"
        }
    }

    /** What [file] is for, in one line: its leading doc comment, else what it declares. */
    override suspend fun fetchFileInfo(file: String): String? {
        val f = folder()
        return if (file in f.fileSet) "${f.summary(file)} (module ${f.moduleOf(file)})" else null
    }

    /** Domains, one per module: its types, the conditions its code checks and the call chains through it. */
    override suspend fun getDomains(): String {
        val f = folder()
        val chains = f.flows()
        val out = StringBuilder("Domains, one per module, taken from the code (tests left out):\n")
        for ((module, files) in f.byModule) {
            val code = files.filterNot(PathRules::isTestFile)
            if (code.isEmpty()) continue
            out.append("\n## $module (in ${code.map { it.substringBeforeLast('/', ".") }.distinct().joinToString()})\n")
            out.items("Entities", code.flatMap { f.symbolsOf(it) }.filter { it.kind in TYPE_KINDS }.map { e ->
                "${e.qualified} (${e.path}:${e.startLine})${f.doc(e.path, e.startLine)?.let { ": ${firstSentence(it.second)}" }.orEmpty()}"
            })
            out.items("Rules", code.flatMap { f.rules(it) }.map { "${it.text} (${it.file}:${it.line})" })
            out.items("Flows", chains.filter { c -> c.any { f.moduleOf(f.fileOf(it)) == module } }.take(5).map { c ->
                "${c.joinToString(" -> ") { f.nameOf(it) }} (${f.fileOf(c[0])}:${f.nodes[c[0]]?.startLine})"
            })
        }
        return out.toString().trimEnd()
    }

    /** What the uncommitted work (when [symbolId] is null) or the function [symbolId] reaches through the callers. */
    override suspend fun getImpact(symbolId: String?): String {
        val f = folder()
        val changed: List<Pair<String, String>>
        val seeds: Set<String>
        if (symbolId == null) {
            changed = uncommitted(f.root) ?: return "${f.root.name} is in no Git repository, so it has no uncommitted work."
            if (changed.isEmpty()) return "No uncommitted changes in ${f.root.name}: git reports no changed file."
            val paths = changed.map { it.first }.toSet()
            seeds = f.nodes.values.filter { it.file in paths }.map { it.id }.toSet()
        } else {
            val node = f.nodes[symbolId] ?: f.nodes.values.firstOrNull { f.nameOf(it.id) == symbolId }
                ?: throw ToolResults.errorWithHint("No function $symbolId is on the codebase map.", "find_symbol gives a function's symbol_id.")
            changed = listOf(node.file to "function ${f.nameOf(node.id)}, line ${node.startLine}")
            seeds = setOf(node.id)
        }
        // Breadth first over the callers: each function's distance in calls from the change.
        val distance = HashMap<String, Int>().apply { seeds.forEach { put(it, 0) } }
        val via = HashMap<String, FlowEdge>()
        var layer = seeds.toList()
        while (layer.isNotEmpty()) {
            layer = layer.flatMap { id -> f.callersOf(id) }.filter { it.from !in distance }.onEach {
                distance[it.from] = distance.getValue(it.to) + 1
                via[it.from] = it
            }.map { it.from }.distinct()
        }
        val changedFiles = changed.map { it.first }.toSet()
        val reached = distance.entries.filter { it.value > 0 && f.fileOf(it.key) !in changedFiles }
            .groupBy { f.fileOf(it.key) }.mapValues { (_, v) -> v.minBy { it.value } }.entries.sortedBy { it.value.value }
        val near = reached.filter { it.value.value <= 3 && !PathRules.isTestFile(it.key) }
        val tests = reached.filter { PathRules.isTestFile(it.key) }
        // Tests no resolved call links in, but that name a type of a changed or calling file.
        val targets = changedFiles + near.map { it.key }
        val naming = f.links.filter { PathRules.isTestFile(it.from) && tests.none { t -> t.key == it.from } && f.fileOf(it.toId!!) in targets }
            .groupBy { it.from }
        val out = StringBuilder(if (symbolId == null) "Impact of the uncommitted work in ${f.root.name} (git status):\n" else "Impact of $symbolId:\n")
        out.items("Changed", changed.map { (path, how) -> "$path ($how${if (path in f.fileSet) "" else ", not on the map"})" })
        out.items("Files calling into them, up to three calls away", near.map { (path, e) ->
            "$path: ${count(e.value, "call")} away, ${f.site(via.getValue(e.key))}"
        })
        out.items("Tests reaching them", tests.map { (path, e) -> "$path: ${f.nameOf(e.key)}, ${count(e.value, "call")} away" } +
            naming.map { (path, l) -> "$path:${l[0].line} uses ${l.map { it.name }.distinct().joinToString()}" })
        return out.toString().trimEnd()
    }

    /** The shortest chain of calls and type references from [entry] to [sink], both files. */
    override suspend fun getPathsBetween(entry: String, sink: String): String {
        val f = folder()
        for (file in listOf(entry, sink)) if (file !in f.fileSet) throw ToolResults.errorWithHint(
            "$file is not on the codebase map.", "use a path exactly as search_code or list_files returned it.")
        if (entry == sink) return "$entry and $sink are the same file."
        val forward = f.path(entry, sink)
        if (forward != null) return "Shortest chain from $entry to $sink (${count(forward.size, "step")}):\n" +
            forward.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n")
        val back = f.path(sink, entry)
            ?: return "No chain of calls or type references leads from $entry to $sink, nor back."
        return "No chain leads from $entry to $sink; the other way round (${count(back.size, "step")}):\n" +
            back.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n")
    }

    /** Start here: the contents when [section] is null, else that section's facts, each with its file and line. */
    override suspend fun getStart(section: String?): String {
        val f = folder()
        val sections = f.startSections()
        if (section == null) return "Start here for ${f.root.name}, the contents:\n" + sections.entries.joinToString("\n") { (name, facts) ->
            "- $name: ${SECTIONS.getValue(name)} (${count(facts.size, "fact")})${facts.firstOrNull()?.let { ", e.g. ${it.text}" }.orEmpty()}"
        }
        val name = section.trim().lowercase()
        val facts = sections[name] ?: throw ToolResults.errorWithHint(
            "Start here has no section $section.", "the sections are ${SECTIONS.keys.joinToString()}.")
        if (facts.isEmpty()) return "${SECTIONS[name]}: nothing in the folder tells of it."
        return StringBuilder().apply { items(SECTIONS.getValue(name), facts.map { "${it.text} (${it.file}:${it.line})" }) }.toString().trim()
    }

    private fun folder(): Folder = Folder(
        workspace.activeRoot ?: throw ToolResults.errorWithHint("No folder is open.", "open a folder first."), workspace)

    /** The changed paths under [root] that `git status` reports, relative to [root], with their status; null outside Git. */
    private fun uncommitted(root: Path): List<Pair<String, String>>? {
        val real = root.toRealPath()
        val top = GitCommand.worktreeOf(real) ?: return null
        val out = GitCommand(real, ProcessRunner()).text("status", "--porcelain", "--untracked-files=all", "--", ".") ?: return null
        return out.lines().filter { it.length > 3 }.map { line ->
            val path = top.resolve(line.substring(3).substringAfter(" -> ").trim('"'))
            real.relativize(path).toString().replace('\\', '/') to when (line.substring(0, 2).trim()) {
                "??" -> "new, untracked"; "A" -> "added"; "D" -> "deleted"; "R" -> "renamed"; else -> "modified"
            }
        }.filter { !it.first.startsWith("..") }
    }

    private class Fact(val text: String, val file: String, val line: Int)

    /** What one answer reads: the open folder's files, declarations, call edges and type links. */
    private class Folder(val root: Path, index: CodeIndex) {
        private val client = index.getListener()
        private val indexed = client.listIndexedFiles().filter { !it.skipped }
        private val languages = indexed.associate { it.path to it.language }
        val files = indexed.map { it.path }.sorted()
        val fileSet = files.toSet()
        private val symbols = client.listSymbols().groupBy { it.path }
        private val graph = index.getGraph()
        // Past the graph limit the response is empty and the graph stays in the store: its nodes and edges are read there.
        private val stored = index.findNodes("", true)
        val nodes = (stored ?: graph.nodes).associateBy { it.id }
        val calls = (stored?.flatMap { index.getEdges(it.id, true) }?.sortedBy { it.id } ?: graph.edges).filter { it.type == "call" }
        private val incoming = calls.groupBy { it.to }
        val links = client.listTypeLinks().filter { it.toId != null }
        val entries = symbols.values.flatten().filter { it.callable && it.name == "main" && !PathRules.isTestFile(it.path) }
            .sortedBy { it.path }
        private val entryIds = entries.map { it.id }.toSet()
        private val texts = HashMap<String, List<String>>()
        private val modules = HashMap<String, String>()
        val byModule = files.groupBy { moduleOf(it) }.toSortedMap()
        val moduleCalls = calls.filter { moduleOf(fileOf(it.from)) != moduleOf(fileOf(it.to)) }
            .groupBy { moduleOf(fileOf(it.from)) to moduleOf(fileOf(it.to)) }

        fun lines(path: String): List<String> = texts.getOrPut(path) {
            runCatching { String(Files.readAllBytes(root.resolve(path)), Charsets.UTF_8).lines() }.getOrDefault(emptyList())
        }

        fun symbolsOf(path: String): List<SymbolRow> = symbols[path].orEmpty().sortedBy { it.startLine }

        fun fileOf(id: String): String = nodes[id]?.file ?: id.substringBefore('#')

        fun callersOf(id: String): List<FlowEdge> = incoming[id].orEmpty()

        fun nameOf(id: String): String =
            nodes[id]?.let { n -> listOf(n.owner, n.label.substringBefore('(')).filter { it.isNotEmpty() }.joinToString(".") }
                ?: id.substringAfter('#')

        fun site(e: FlowEdge): String = "${fileOf(e.from)}:${e.line} ${nameOf(e.from)} calls ${nameOf(e.to)} in ${fileOf(e.to)}"

        /** The package the file declares, else its folder. */
        fun moduleOf(path: String): String = modules.getOrPut(path) {
            lines(path).take(80).firstNotNullOfOrNull { PACKAGE.find(it)?.groupValues?.get(1) }
                ?: path.substringBeforeLast('/', "(top folder)")
        }

        /** The doc comment right above line [line] (1-based), as its first line and its text. */
        fun doc(path: String, line: Int): Pair<Int, String>? {
            val text = lines(path)
            var end = line - 2
            if (end >= text.size) return null
            while (end >= 0 && text[end].trim().startsWith("@")) end--
            if (end < 0) return null
            var start = end
            val last = text[end].trim()
            if (last.endsWith("*/")) {
                while (start > 0 && !text[start].contains("/*")) start--
            } else if (last.startsWith("//") || last.startsWith("#")) {
                while (start > 0 && text[start - 1].trim().let { it.startsWith("//") || it.startsWith("#") }) start--
            } else return null
            val words = text.subList(start, end + 1).map { it.trim().removePrefix("/**").removePrefix("/*").removeSuffix("*/").trimStart('*', '/', '#', '!').trim() }
                .filter { it.isNotEmpty() && !it.startsWith("@") }.joinToString(" ")
            return if (words.isBlank()) null else start + 1 to words
        }

        /** The doc comment of the file's first declaration, else the comment at the file's top. */
        fun leadingDoc(path: String): Pair<Int, String>? {
            symbolsOf(path).firstOrNull()?.let { doc(path, it.startLine) }?.let { return it }
            val text = lines(path)
            val first = text.indexOfFirst { it.isNotBlank() }.takeIf { it >= 0 } ?: return null
            val top = text[first].trim()
            val end = when {
                top.startsWith("/*") -> (first until text.size).firstOrNull { text[it].contains("*/") }
                top.startsWith("//") || top.startsWith("#") && !top.startsWith("#!") ->
                    (first until text.size).takeWhile { text[it].trim().let { l -> l.startsWith("//") || l.startsWith("#") } }.lastOrNull()
                else -> null
            } ?: return null
            return doc(path, end + 2)
        }

        fun summary(path: String): String = leadingDoc(path)?.let { firstSentence(it.second) }
            ?: symbolsOf(path).filter { it.owner.isEmpty() }.ifEmpty { symbolsOf(path) }.take(6)
                .joinToString(prefix = "declares ") { "${it.kind} ${it.name}" }.takeIf { symbolsOf(path).isNotEmpty() }
            ?: "declares nothing the index knows"

        /** Words describing the file, each with a weight: 2 for doc comments and declarations, 1 for the path. */
        fun tags(path: String): List<Pair<String, Int>> =
            symbolsOf(path).flatMap { s -> words(s.name).map { it to 2 } + words(doc(path, s.startLine)?.second.orEmpty()).map { it to 2 } } +
                words(leadingDoc(path)?.second.orEmpty()).map { it to 2 } + words(path.substringBeforeLast('.')).map { it to 1 }

        /** The conditions the file checks: require, check, error, throw, raise, panic, assert, with their messages. */
        fun rules(path: String): List<Fact> = lines(path).mapIndexedNotNull { i, raw ->
            val line = raw.trim()
            if (line.startsWith("//") || line.startsWith("*") || line.startsWith("/*") || DECLARES.containsMatchIn(line) || !RULE.containsMatchIn(line)) return@mapIndexedNotNull null
            val message = (listOf(line) + lines(path).drop(i + 1).take(2)).firstNotNullOfOrNull { STRING.find(it)?.value }
            Fact(line.take(120) + if (message != null && message !in line) " $message" else "", path, i + 1)
        }

        /** Call chains from the entry points and the uncalled functions, each a list of node ids. */
        fun flows(): List<List<String>> {
            val outgoing = calls.groupBy { it.from }
            val starts = entryIds.filter { it in nodes } + nodes.keys.filter { id ->
                incoming[id].isNullOrEmpty() && !outgoing[id].isNullOrEmpty() && !PathRules.isTestFile(fileOf(id)) && id !in entryIds
            }.sorted()
            val chains = ArrayList<List<String>>()
            fun walk(chain: List<String>) {
                if (chains.size >= 40) return
                val next = outgoing[chain.last()].orEmpty().map { it.to }.distinct().filter { it !in chain }
                if (next.isEmpty() || chain.size >= 8) chains.add(chain) else next.forEach { walk(chain + it) }
            }
            starts.forEach { walk(listOf(it)) }
            return chains
        }

        /** Groups of two or more modules that reach each other through calls, each as a circle of module names. */
        fun circles(): List<List<String>> {
            val next = moduleCalls.keys.groupBy({ it.first }, { it.second })
            val seen = HashSet<String>()
            return byModule.keys.mapNotNull { m ->
                if (m in seen) return@mapNotNull null
                val loop = shortest(m, { x -> next[x].orEmpty().map { it to it } }, { it == m }) ?: return@mapNotNull null
                if (loop.any { it in seen }) return@mapNotNull null
                seen.addAll(loop)
                listOf(m) + loop
            }
        }

        /** The shortest chain of calls and type references from file [from] to file [to], one line per step. */
        fun path(from: String, to: String): List<String>? {
            val steps = (calls.map { Triple(fileOf(it.from), fileOf(it.to), site(it)) } +
                links.map { Triple(it.from, fileOf(it.toId!!), "${it.from}:${it.line} refers to type ${it.name} declared in ${fileOf(it.toId!!)}") })
                .filter { it.first != it.second }.groupBy({ it.first }, { it.second to it.third })
            return shortest(from, { steps[it].orEmpty() }, { it == to })
        }

        /** Sections of Start here, each a list of facts with their file and line. */
        fun startSections(): Map<String, List<Fact>> {
            val readme = Files.list(root).use { s -> s.filter { it.name.lowercase().startsWith("readme") }.map { it.name }.sorted().toList() }.firstOrNull()
            val parts = readme?.let { readmeParts(it) }.orEmpty()
            fun told(pattern: String): List<Fact> = parts.filter { Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(it.first.text) }
                .flatMap { it.second }
            val build = buildFiles()
            val mains = entries.map { Fact("${it.qualified} starts the program", it.path, it.startLine) }
            val problem = parts.takeWhile { !it.first.text.startsWith("#") || it.first.text.startsWith("# ") }
                .flatMap { (title, body) -> listOfNotNull(title.takeIf { it.text.startsWith("#") }?.let { Fact(it.text.trimStart('#', ' '), it.file, it.line) }) + body } +
                told("about|overview|why|purpose|problem|introduction")
            return linkedMapOf(
                "problem" to problem.ifEmpty { entries.mapNotNull { e -> leadingDoc(e.path)?.let { Fact(it.second, e.path, it.first) } } },
                "apps" to build.flatMap { (file, lines) -> listOf(Fact("${file.substringBeforeLast('/', ".")} is built by ${file.substringAfterLast('/')}", file, 1)) + lines } +
                    files.groupBy { languages[it] }.map { (lang, fs) -> Fact("$lang: ${fs.size} files", fs[0], 1) } + mains,
                "architecture" to told("architect|design|structure|component|module|layer") +
                    moduleCalls.map { (p, e) -> Fact("${p.first} calls ${p.second} (${count(e.size, "call")})", fileOf(e[0].from), e[0].line) },
                "deployment" to told("deploy|release|docker|ship|install|production|hosting|environment") + deployFiles(),
                "domain" to told("domain|glossary|concept|terminology|model") +
                    symbols.values.flatten().filter { it.kind in TYPE_KINDS && !PathRules.isTestFile(it.path) }.sortedBy { it.path }
                        .map { e -> Fact("${e.qualified}${doc(e.path, e.startLine)?.let { ": ${firstSentence(it.second)}" }.orEmpty()}", e.path, e.startLine) },
                "use-cases" to told("use case|usage|feature|example") + mains +
                    flows().take(10).map { c -> Fact(c.joinToString(" -> ") { nameOf(it) }, fileOf(c[0]), nodes[c[0]]?.startLine ?: 1) },
                "rules" to told("rule|convention|guideline|contribut|constraint|invariant") +
                    files.filterNot(PathRules::isTestFile).flatMap { rules(it) }.take(40),
                "start" to told("run|start|usage|build|install|setup|develop|quick") +
                    build.map { (file, _) -> Fact("build with ${BUILD_FILES[file.substringAfterLast('/')]}", file, 1) } + mains,
            )
        }

        /** The README's headings, each with the non-blank lines below it; text before the first heading goes under the file's name. */
        private fun readmeParts(name: String): List<Pair<Fact, List<Fact>>> {
            val parts = ArrayList<Pair<Fact, MutableList<Fact>>>()
            Files.readAllLines(root.resolve(name)).forEachIndexed { i, line ->
                if (line.startsWith("#") || parts.isEmpty()) parts.add(Fact(if (line.startsWith("#")) line.trim() else name, name, i + 1) to ArrayList())
                if (!line.startsWith("#") && line.isNotBlank() && !line.trim().startsWith("```")) parts.last().second.add(Fact(line.trim(), name, i + 1))
            }
            return parts
        }

        /** Build files at the top and up to two folders down, with their name, module and dependency lines. */
        private fun buildFiles(): List<Pair<String, List<Fact>>> = walk(3).filter { it.name in BUILD_FILES }.map { p ->
            val rel = root.relativize(p).toString().replace('\\', '/')
            rel to lines(rel).mapIndexedNotNull { i, l -> if (BUILD_LINE.containsMatchIn(l)) Fact(l.trim().take(120), rel, i + 1) else null }.take(12)
        }

        /** Lines of the container, CI and deployment files. */
        private fun deployFiles(): List<Fact> = walk(4).filter { p ->
            val rel = root.relativize(p).toString().replace('\\', '/')
            DEPLOY.containsMatchIn(rel)
        }.flatMap { p ->
            val rel = root.relativize(p).toString().replace('\\', '/')
            lines(rel).mapIndexedNotNull { i, l -> if (l.isBlank() || l.trim().startsWith("#")) null else Fact(l.trim().take(120), rel, i + 1) }.take(8)
        }

        private fun walk(depth: Int): List<Path> = Files.walk(root, depth).use { s ->
            s.filter { p -> Files.isRegularFile(p) && root.relativize(p).none { it.name in ExcludedNames.directories() } }.sorted().toList()
        }
    }

    private companion object {
        const val MAX_LISTED = 30
        val TYPE_KINDS = setOf("class", "interface", "object", "enum", "record", "struct", "trait")
        val PACKAGE = Regex("""^\s*package\s+([\w.]+)""")
        val RULE = Regex("""(?<![.\w])(require|requireNotNull|check|checkNotNull|error|assert|panic)\s*\(|\b(throw|raise)\s+""")
        val DECLARES = Regex("""\b(fun|def|func|void)\s+(require|check|error|assert|panic)""")
        val STRING = Regex(""""([^"\\]|\\.)*"""")
        val BUILD_FILES = mapOf(
            "pom.xml" to "mvn package", "build.gradle" to "gradle build", "build.gradle.kts" to "gradle build",
            "package.json" to "npm install and npm run", "go.mod" to "go build ./...", "Cargo.toml" to "cargo build",
            "pyproject.toml" to "pip install .", "setup.py" to "pip install .", "Makefile" to "make",
        )
        val BUILD_LINE = Regex("""<artifactId>|<mainClass>|<packaging>|\b(implementation|api|mainClass|id)\s*[( ]|"(name|main|start|build|test)"\s*:|^(module|require|name)\b|^\w[\w-]*:""")
        val DEPLOY = Regex("""(^|/)(Dockerfile[^/]*|docker-compose[^/]*|Procfile|Jenkinsfile|\.gitlab-ci\.yml)$|^\.github/workflows/|^\.ci/""")
        val SECTIONS = linkedMapOf(
            "problem" to "What the codebase is for", "apps" to "Its apps and stacks", "architecture" to "How the parts talk",
            "deployment" to "How it ships", "domain" to "The domain's words", "use-cases" to "Use cases and entry points",
            "rules" to "The rules", "start" to "How to run it",
        )
        val STOP = setOf("the", "and", "for", "that", "this", "with", "from", "into", "its", "are", "was", "not", "files", "file", "code", "kt", "java", "src", "main")

        /** Lower-case words of [text], camelCase and snake_case split, stop words left out. */
        fun words(text: String): List<String> = Regex("""[A-Za-z][a-z0-9]*|[A-Z]+(?![a-z])""").findAll(text.replace(Regex("([a-z])([A-Z])"), "$1 $2"))
            .map { it.value.lowercase() }.filter { it.length >= 3 && it !in STOP }.toList()

        fun stem(word: String): String =
            listOf("ing", "ers", "er", "es", "ed", "s").firstOrNull { word.endsWith(it) && word.length - it.length >= 3 }
                ?.let { word.dropLast(it.length) } ?: word

        fun similar(wanted: String, tag: String): Boolean = stem(tag).let { it == wanted || (minOf(it.length, wanted.length) >= 4 && (it.startsWith(wanted) || wanted.startsWith(it))) }

        /** Appends "[title] (n):" and one "- " line per item, at most [MAX_LISTED] of them, or "- none". */
        fun StringBuilder.items(title: String, lines: List<String>) {
            append("\n$title (${lines.size}):\n")
            if (lines.isEmpty()) append("- none\n")
            lines.take(MAX_LISTED).forEach { append("- $it\n") }
            if (lines.size > MAX_LISTED) append("- … and ${lines.size - MAX_LISTED} more\n")
        }

        fun count(n: Int, word: String): String = "$n $word${if (n == 1) "" else "s"}"

        fun firstSentence(text: String): String = text.substringBefore(". ").let { if (it.length > 200) it.take(200) + "…" else it }

        /** Breadth-first search from [start] to the first node [goal] accepts, steps labelled; null when none is reached. */
        fun shortest(start: String, next: (String) -> List<Pair<String, String>>, goal: (String) -> Boolean): List<String>? {
            val back = HashMap<String, Pair<String, String>>()
            var layer = listOf(start)
            while (layer.isNotEmpty()) {
                val following = ArrayList<String>()
                for (node in layer) for ((to, label) in next(node)) {
                    if (to in back || to == start && !goal(to)) continue
                    back[to] = node to label
                    if (goal(to)) {
                        val steps = ArrayList<String>()
                        var at = to
                        do {
                            val (previous, step) = back.getValue(at)
                            steps.add(step)
                            at = previous
                        } while (at != start)
                        return steps.reversed()
                    }
                    following.add(to)
                }
                layer = following
            }
            return null
        }
    }
}
