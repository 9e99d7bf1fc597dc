// Stand-in for the outside source parser: a small line- and brace-based parser, made for Kotlin and Java (other brace languages roughly).
package com.altatix.sourceparser

import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import com.altatix.sourceparser.typeref.ParsedTypeRef

/**
 * Parses one file into its package, symbols, calls, type references and statement blocks.
 *
 * It reads lines and braces only: comments and string contents are blanked first, declarations
 * are recognised at the start of a line, a declaration's body is the brace pair after its header
 * (or a Kotlin `= expression`), and a call belongs to the innermost callable body around it.
 */
object SourceParser {
    /** A type declaration: [name] at 1-based [line] and 0-based [character], with its written supertypes. */
    class TypeHeader(val name: String, val line: Int, val character: Int, val supertypes: List<String>)

    fun parse(path: String, language: Language, text: String): ParsedSource = Scan(path, language, text).source()

    internal fun typeHeaders(path: String, text: String): List<TypeHeader> {
        val scan = Scan(path, Language.detect(path) { text } ?: Language.JAVA, text)
        return scan.decls.filter { it.isType }
            .map { TypeHeader(it.name, scan.lineOf(it.nameAt), it.nameAt - it.lineStart, it.supertypes.map { s -> s.second }) }
    }
}

private val TYPE_KINDS = setOf("class", "interface", "object", "enum")
private val KEYWORDS = setOf(
    "if", "else", "for", "while", "do", "when", "switch", "case", "catch", "try", "finally", "return", "throw",
    "new", "this", "super", "synchronized", "fun", "func", "function", "def", "constructor", "init", "class",
    "interface", "object", "in", "is", "as", "typeof", "sizeof", "instanceof", "assert", "yield", "break",
    "continue", "import", "package", "default", "val", "var", "let", "const",
)
private val IMPLICIT_NEW = setOf(Language.KOTLIN, Language.SCALA, Language.SWIFT, Language.PYTHON)
private val COLON_TYPES = setOf(Language.KOTLIN, Language.SCALA, Language.SWIFT, Language.TYPESCRIPT)
private const val MODS = "(?:(?:public|private|protected|internal|static|final|abstract|open|override|sealed|data|" +
    "inline|value|suspend|operator|infix|tailrec|external|const|lateinit|inner|enum|annotation|companion|default|" +
    "synchronized|native|transient|volatile|strictfp|expect|actual|async|export|extern|virtual|readonly|declare)\\s+)*"
private const val TYPE = "[A-Za-z_$][\\w$.]*(?:<[^()]*?>)?(?:\\[\\])*\\??"
private val ANNOTATIONS = Regex("^(?:@[\\w.]+(?:\\([^)]*\\))?\\s*)+")
private val TYPE_DECL = Regex("^($MODS)(?:fun\\s+)?(class|interface|object|record|enum|@interface|struct|trait|protocol)\\s+([A-Za-z_]\\w*)")
private val FUN_DECL = Regex("^$MODS(?:fun|func|function|def)\\s+(?:\\([^)]*\\)\\s*)?(?:<[^()]*?>\\s*)?(?:[\\w.<>?*, ]+?\\.)?([A-Za-z_]\\w*|`[^`]+`)\\s*(?:<[^()]*?>)?\\s*\\(")
private val CTOR_DECL = Regex("^${MODS}constructor\\s*\\(")
private val METHOD_DECL = Regex("^$MODS(?:<[^()]*?>\\s+)?((?:$TYPE[\\s*&]+)*)([A-Za-z_]\\w*)\\s*\\(")
private val PROPERTY_DECL = Regex("^$MODS(?:val|var)\\s+(?:<[^()]*?>\\s*)?(?:[\\w.<>?]+\\.)?([A-Za-z_]\\w*)")
private val FIELD_DECL = Regex("^$MODS$TYPE\\s+([A-Za-z_]\\w*)\\s*(?:=(?!=)|;|,)")
private val CALL = Regex("(?<![\\w$@])([A-Za-z_]\\w*)\\s*(?:<[\\w\\s,.?*<>\\[\\]]{0,120}>)?\\s*\\(")
private val UPPER = Regex("(?<![\\w$])(@?)([A-Z]\\w*)")
private val IMPORT = Regex("^\\s*import\\s+(?:static\\s+)?([\\w.]+?)(\\.\\*)?\\s*(?:\\bas\\s+(\\w+))?\\s*;?\\s*$")
private val PACKAGE = Regex("^\\s*package\\s+([\\w.]+)")
private val ASSIGN_DECL = Regex("^(?:(?:val|var|let|const|final|auto)\\s+)+([A-Za-z_]\\w*)(?:\\s*:\\s*[^=]+?)?\\s*=(?!=)")
private val LOCAL_DECL = Regex("^(?:final\\s+)?$TYPE\\s+([A-Za-z_]\\w*)\\s*=(?!=)")
private val PLAIN_ASSIGN = Regex("^([A-Za-z_][\\w.]*(?:\\[[^\\]]*])?)\\s*(?:[+\\-*/%]|\\?:|\\?\\?)?=(?!=)")
private val COLON_TYPED = Regex("\\b([a-z_]\\w*)\\s*:\\s*([A-Z][\\w.]*)")
private val BUILT = Regex("\\b(?:val|var|let|const)\\s+([a-z_]\\w*)\\s*=\\s*(?:new\\s+)?([A-Z]\\w*(?:\\.[A-Z]\\w*)*)\\s*[(<]")
private val WHEN_ENTRY = Regex("^[^{=(]*?->\\s*")
private val PREFIX_TYPED = Regex("\\b([A-Z][\\w.]*)(?:<[^()]*?>)?(?:\\[])?\\s+([a-z_]\\w*)\\s*[=;,)]")
private val CONTINUE_WORD = Regex("^(where|extends|implements|throws|with|by)\\b")
private val SPACES = Regex("\\s+")
private val LINE_BREAK = Regex("\\s*\\n\\s*")
private val WORD = Regex("^[A-Za-z_]\\w*")
private val TYPED_DECLS = setOf(Language.JAVA, Language.C)
private val WORD_BEFORE = Regex("\\w+$")
private val CALL_AFTER = setOf("return", "throw", "else", "case", "yield", "assert", "await", "new")
private val DECLARING = Regex("(?:fun|function|func|def)$")

private fun String.collapse(): String = replace(SPACES, " ").trim()

private class Decl(
    val name: String, val kind: String, val callable: Boolean, val parent: Decl?,
    val lineStart: Int, val at: Int, val nameAt: Int, val params: Int,
    val bodyStart: Int, val end: Int, val exprBody: Boolean, val supertypes: List<Pair<String, String>>,
) {
    val isType get() = kind in TYPE_KINDS
}

private class Scan(val path: String, val lang: Language, val text: String) {
    val code = blank(text, true)

    /** The text with comments blanked: what names, arguments and titles are cut from. */
    val plain = blank(text, false)
    val n = code.length
    val lineStarts: IntArray = (listOf(0) + code.indices.filter { code[it] == '\n' }.map { it + 1 }).toIntArray()
    val match = IntArray(n) { -1 }
    val decls: List<Decl>

    init {
        val stack = ArrayList<Int>()
        for (i in 0 until n) {
            val c = code[i]
            if (c == '(' || c == '[' || c == '{') stack.add(i)
            else if (c == ')' || c == ']' || c == '}') {
                val open = "([{"[")]}".indexOf(c)]
                if (stack.isNotEmpty() && code[stack.last()] == open) {
                    val o = stack.removeAt(stack.lastIndex)
                    match[o] = i
                    match[i] = o
                }
            }
        }
        for (o in stack) match[o] = n - 1
        decls = findDecls()
    }

    fun lineOf(pos: Int): Int = lineStarts.binarySearch(pos).let { if (it >= 0) it + 1 else -it - 1 }
    fun lineEnd(line: Int): Int = if (line < lineStarts.size) lineStarts[line] - 1 else n

    /** The text with comments, and with [strings] also the contents of string and character literals, replaced by spaces. */
    fun blank(t: String, strings: Boolean): String {
        val b = StringBuilder(t)
        fun clear(from: Int, to: Int) { for (k in from until minOf(to, t.length)) if (b[k] != '\n') b[k] = ' ' }
        fun lineEndFrom(i: Int) = t.indexOf('\n', i).let { if (it < 0) t.length else it }
        val hash = lang == Language.PYTHON
        var i = 0
        while (i < t.length) {
            val c = t[i]
            val next = t.getOrElse(i + 1) { ' ' }
            i = when {
                !hash && c == '/' && next == '/' || hash && c == '#' -> lineEndFrom(i).also { clear(i, it) }
                !hash && c == '/' && next == '*' -> t.indexOf("*/", i + 2).let { if (it < 0) t.length else it + 2 }.also { clear(i, it) }
                t.startsWith("\"\"\"", i) -> t.indexOf("\"\"\"", i + 3).let { if (it < 0) t.length else it + 3 }.also { if (strings) clear(i + 3, it - 3) }
                c == '"' || c == '\'' || c == '`' && lang in setOf(Language.JAVASCRIPT, Language.TYPESCRIPT, Language.GO) -> {
                    var j = i + 1
                    while (j < t.length && t[j] != c && t[j] != '\n') j += if (t[j] == '\\') 2 else 1
                    if (strings) clear(i + 1, j)
                    j + 1
                }
                else -> i + 1
            }
        }
        return b.toString()
    }

    /** True when the line ending at [nl] goes on in the next line. */
    fun continues(nl: Int): Boolean {
        var p = nl - 1
        while (p >= 0 && code[p] != '\n' && code[p].isWhitespace()) p--
        if (p >= 0 && code[p] in ",:=(.+-*/&|") return true
        var q = nl + 1
        while (q < n && code[q].isWhitespace()) q++
        if (q >= n) return false
        val rest = code.substring(q, minOf(n, q + 12))
        return rest[0] in "{:.,?&|+*/" || rest.startsWith("->") || rest.startsWith("=") && !rest.startsWith("==") ||
            CONTINUE_WORD.containsMatchIn(rest)
    }

    /** The last position of the statement starting at [from]. */
    fun statementEnd(from: Int): Int {
        var i = from
        while (i < n) {
            val c = code[i]
            when {
                c == '(' || c == '[' || c == '{' -> i = match[i]
                c == ';' -> return i
                c == ')' || c == ']' || c == '}' -> return i - 1
                c == '\n' && !continues(i) -> return i - 1
            }
            i++
        }
        return n - 1
    }

    /** Where the body after a header starting at [from] opens and ends, and what ends the header. */
    fun body(from: Int, expr: Boolean): Triple<Int, Int, Char> {
        var i = from
        while (i < n) {
            val c = code[i]
            when {
                c == '(' || c == '[' -> i = match[i]
                c == '{' -> return Triple(i, match[i], '{')
                c == ';' -> return Triple(-1, i, ';')
                c == '}' -> return Triple(-1, i - 1, ';')
                c == '=' && expr && code.getOrElse(i + 1) { ' ' } != '=' && code.getOrElse(i - 1) { ' ' } !in "<>!=" ->
                    return Triple(i, statementEnd(i + 1), '=')
                c == '\n' && !continues(i) -> return Triple(-1, i - 1, '\n')
            }
            i++
        }
        return Triple(-1, n - 1, '\n')
    }

    /** The argument (or parameter) texts between the bracket at [open] and its match. */
    fun args(open: Int, angles: Boolean = false): List<String> {
        val close = match[open]
        if (close < 0) return emptyList()
        val out = ArrayList<String>()
        var from = open + 1
        var depth = 0
        var i = open + 1
        while (i < close) {
            val c = code[i]
            when {
                c == '(' || c == '[' || c == '{' -> i = minOf(match[i], close)
                angles && c == '<' -> depth++
                angles && c == '>' && code[i - 1] != '-' -> depth--
                c == ',' && depth <= 0 -> { out += plain.substring(from, i); from = i + 1 }
            }
            i++
        }
        out += plain.substring(from, close)
        return out.map { it.collapse() }.filter { it.isNotEmpty() }
    }

    fun findDecls(): List<Decl> {
        val out = ArrayList<Decl>()
        val open = ArrayList<Decl>()
        var skipUntil = -1
        for (li in lineStarts.indices) {
            val ls = lineStarts[li]
            val le = lineEnd(li + 1)
            var at = ls
            while (at < le && code[at].isWhitespace()) at++
            // Very long lines (generated or minified code) are not searched for declarations.
            if (at >= le || at < skipUntil || le - at > 2000) continue
            while (open.isNotEmpty() && open.last().end < at) open.removeAt(open.lastIndex)
            val line = code.substring(at, le)
            val ann = ANNOTATIONS.find(line)?.value?.length ?: 0
            val top = open.lastOrNull()
            val d = declAt(line.substring(ann), at + ann, ls, top) ?: continue
            out += d
            skipUntil = if (d.kind == "element") at + 1 else if (d.bodyStart >= 0) d.bodyStart + 1 else d.end + 1
            if (d.end > le) open += d
        }
        return out
    }

    fun declAt(s: String, base: Int, ls: Int, top: Decl?): Decl? {
        val inType = top != null && top.isType
        val ownerType = generateSequence(top) { it.parent }.firstOrNull { it.isType }
        TYPE_DECL.find(s)?.let { m ->
            val mods = m.groupValues[1]
            if ("companion" in mods) return null
            val kw = m.groupValues[2]
            val kind = when {
                kw == "enum" || "enum" in mods -> "enum"
                kw == "interface" || kw == "@interface" || kw == "trait" || kw == "protocol" -> "interface"
                kw == "object" -> "object"
                else -> "class"
            }
            val (bodyStart, end) = body(base + m.range.last + 1, false)
            val header = code.substring(base + m.range.last + 1, if (bodyStart >= 0) bodyStart else end + 1)
            return Decl(m.groupValues[3], kind, false, top, ls, base, base + m.groups[3]!!.range.first, 0,
                bodyStart, end, false, supertypes(header))
        }
        val fn = FUN_DECL.find(s)
        val ctor = if (fn == null && ownerType != null) CTOR_DECL.find(s) else null
        val method = if (fn == null && ctor == null && (inType && lang != Language.KOTLIN || top == null && lang == Language.C)) {
            METHOD_DECL.find(s)?.takeIf { m ->
                val types = m.groupValues[1].trim()
                val name = m.groupValues[2]
                name !in KEYWORDS && types.split(SPACES).none { it in KEYWORDS } &&
                    (types.isNotEmpty() || name == ownerType?.name || lang == Language.JAVASCRIPT || lang == Language.TYPESCRIPT)
            }
        } else null
        val declMatch = fn ?: ctor ?: method
        if (declMatch != null) {
            val paren = base + declMatch.range.last
            val isCtor = ctor != null || method != null && method.groupValues[1].isBlank() && method.groupValues[2] == ownerType?.name
            val name = if (isCtor) ownerType!!.name else (fn ?: method)!!.groupValues[if (fn != null) 1 else 2].trim('`')
            val (bodyStart, end, how) = body(match[paren].coerceAtLeast(paren) + 1, fn != null)
            if (method != null && how != '{' && (how != ';' || top == null)) return null
            val kind = if (isCtor) "constructor" else if (ownerType != null) "method" else "function"
            val nameAt = base + ((fn?.groups?.get(1) ?: method?.groups?.get(2))?.range?.first ?: declMatch.range.first)
            return Decl(name, kind, true, top, ls, base, nameAt, args(paren, true).size, bodyStart, end, how == '=', emptyList())
        }
        if (top != null && !inType) return null
        val prop = if (lang in COLON_TYPES) PROPERTY_DECL.find(s) else if (inType) FIELD_DECL.find(s) else null
        return prop?.let { m ->
            Decl(m.groupValues[1], "element", false, top, ls, base, base + m.groups[1]!!.range.first, 0,
                -1, statementEnd(base), false, emptyList())
        }
    }

    /** (kind, written name) of the supertypes in a type header after the type's name. */
    fun supertypes(header: String): List<Pair<String, String>> {
        val h = header.collapse()
        fun names(list: String, kind: (String) -> String): List<Pair<String, String>> {
            val out = ArrayList<Pair<String, String>>()
            var depth = 0
            var from = 0
            for ((i, c) in "$list,".withIndex()) {
                if (c == '<' || c == '(') depth++ else if (c == '>' || c == ')') depth-- else if (c == ',' && depth == 0) {
                    val item = list.substring(from, minOf(i, list.length)).trim()
                    val name = item.substringBefore('(').substringBefore(" by ").substringBefore('<').trim()
                    if (name.isNotEmpty()) out += kind(item) to name
                    from = i + 1
                }
            }
            return out
        }
        if (lang in COLON_TYPES) {
            var depth = 0
            for ((i, c) in h.withIndex()) {
                if (c == '<' || c == '(') depth++ else if (c == '>' || c == ')') depth--
                else if (c == ':' && depth == 0) {
                    return names(h.substring(i + 1).substringBefore(" where ")) { if ('(' in it) "extends" else "implements" }
                }
            }
            return emptyList()
        }
        val extends = Regex("\\bextends\\s+(.*?)(?=\\bimplements\\b|$)").find(h)?.groupValues?.get(1).orEmpty()
        val implements = Regex("\\bimplements\\s+(.*)$").find(h)?.groupValues?.get(1).orEmpty()
        return names(extends.replace(" with ", ", ")) { "extends" } + names(implements) { "implements" }
    }

    fun source(): ParsedSource {
        val seen = HashMap<String, Int>()
        val ids = decls.associateWith { d ->
            val chain = generateSequence(d.parent) { it.parent }.toList().asReversed().joinToString("") { it.name + "." }
            val id = "$path#$chain${d.name}" + if (d.callable) "(${d.params})" else ""
            val k = seen.merge(id, 1, Int::plus)!!
            if (k == 1) id else "$id~$k"
        }
        val callables = decls.filter { it.callable && it.bodyStart >= 0 }
        val symbols = decls.map { d ->
            val owner = generateSequence(d.parent) { it.parent }.firstOrNull { it.isType }?.name.orEmpty()
            val sigEnd = if (d.bodyStart >= 0) d.bodyStart else d.end + 1
            val signature = plain.substring(d.at, sigEnd.coerceIn(d.at, n)).collapse().removeSuffix(";").take(300)
            val first = lineOf(d.at)
            val last = lineOf(d.end.coerceAtLeast(d.at))
            val snippet = text.substring(lineStarts[first - 1], lineEnd(minOf(last, first + 19))).trimEnd()
            val blocks = if (d.callable) blocks(d, signature, callables.filter { it !== d && it.at > d.at && it.end <= d.end }) else emptyList()
            ParsedSymbol(ids.getValue(d), path, d.name, owner, d.kind, d.callable, lang.id, first, last, signature, snippet, blocks)
        }
        val pkg = lineStarts.indices.firstNotNullOfOrNull { PACKAGE.find(code.substring(lineStarts[it], lineEnd(it + 1)))?.groupValues?.get(1) }
        return ParsedSource(path, lang, pkg, symbols, calls(ids, callables), typeRefs())
    }

    /** The statement blocks of callable [d]; [inner] are callables nested in it, whose lines are theirs. */
    fun blocks(d: Decl, signature: String, inner: List<Decl>): List<ParsedBlock> {
        val out = mutableListOf(ParsedBlock("entry", lineOf(d.at), lineOf(d.end), "Start of ${d.name}()", "function", signature))
        if (d.exprBody) {
            val e = plain.substring(d.bodyStart + 1, d.end + 1).collapse()
            out += ParsedBlock("return", lineOf(d.bodyStart), lineOf(d.end), "Return $e".take(120), "expression_body", e)
        }
        if (d.bodyStart < 0 || d.exprBody) return out
        val first = lineOf(d.bodyStart)
        for (l in first..lineOf(d.end)) {
            var s = if (l == first) d.bodyStart + 1 else lineStarts[l - 1]
            val le = lineEnd(l)
            while (s < le && (code[s].isWhitespace() || code[s] == '}')) s++
            if (s >= le || s >= d.end || inner.any { s in it.at..it.end }) continue
            block(s, minOf(statementEnd(s), d.end - 1))?.let { out += it }
        }
        return out
    }

    fun block(s: Int, end: Int): ParsedBlock? {
        val clean = code.substring(s, end + 1).trimEnd()
        if (lang == Language.KOTLIN || lang == Language.JAVA) WHEN_ENTRY.find(clean)?.let { arrow ->
            val after = s + arrow.range.last + 1
            return if (after > end || code[after] == '{') null else block(after, end)
        }
        // Trailing comments are blank in the cleaned text, so its length cuts them off the original.
        val whole = plain.substring(s, s + clean.length)
        val firstLine = plain.substring(s, s + minOf(clean.length, code.substring(s, lineEnd(lineOf(s))).trimEnd().length)).trim()
        val word = WORD.find(clean)?.value
        fun paren(): String {
            val p = code.indexOf('(', s)
            return if (p in s..lineEnd(lineOf(s))) plain.substring(p + 1, maxOf(p + 1, match[p])).collapse() else ""
        }
        fun rest() = whole.substring(word!!.length).collapse().removeSuffix(";").trim()
        val (kind, title, syntax) = when (word) {
            "if" -> Triple("branch", "If ${paren()}", "if_statement")
            "else" -> if (clean.substring(4).trimStart().startsWith("if")) Triple("branch", "If ${paren()}", "if_statement")
            else Triple("branch", "Else", "else_clause")
            "when", "switch" -> Triple("branch", "${word.replaceFirstChar { it.uppercase() }} ${paren()}".trim(), "${word}_statement")
            "for", "while" -> Triple("loop", "Loop ${paren()}".trim(), "${word}_statement")
            "do" -> Triple("loop", "Loop", "do_statement")
            "return" -> Triple("return", "Return ${rest()}".trim(), "return_statement")
            "throw" -> Triple("throw", "Throw ${rest()}", "throw_statement")
            "try", "catch", "finally" -> return null
            else -> {
                val m = ASSIGN_DECL.find(clean) ?: LOCAL_DECL.find(clean)?.takeIf { word !in KEYWORDS } ?: PLAIN_ASSIGN.find(clean)
                if (m != null) {
                    val value = whole.substring(m.range.last + 1).collapse().removeSuffix(";").trim()
                    Triple("assign", "Set ${m.groupValues[1]} from $value", "assignment")
                } else if (CALL.findAll(clean).any { it.groupValues[1] !in KEYWORDS }) {
                    Triple("call", whole.collapse().removeSuffix(";"), "call_expression")
                } else return null
            }
        }
        return ParsedBlock(kind, lineOf(s), lineOf(end.coerceAtLeast(s)), title.take(160), syntax, firstLine)
    }

    fun calls(ids: Map<Decl, String>, callables: List<Decl>): List<ParsedCall> {
        val declNames = decls.mapTo(HashSet()) { it.nameAt }
        val varTypes = HashMap<String, String>()
        val patterns = if (lang in COLON_TYPES) listOf(COLON_TYPED to (1 to 2), BUILT to (1 to 2)) else listOf(PREFIX_TYPED to (2 to 1), BUILT to (1 to 2))
        for ((re, groups) in patterns) for (m in re.findAll(code)) {
            val name = m.groupValues[groups.first]
            val type = m.groupValues[groups.second]
            varTypes[name] = if (varTypes[name] == null || varTypes[name] == type) type else ""
        }
        val out = ArrayList<ParsedCall>()
        for (m in CALL.findAll(code)) {
            val name = m.groupValues[1]
            val at = m.range.first
            if (name in KEYWORDS || at in declNames) continue
            val caller = callables.filter { at > it.bodyStart && at <= it.end }.maxByOrNull { it.bodyStart } ?: continue
            var p = at - 1
            while (p >= 0 && code[p].isWhitespace()) p--
            var receiver: String? = null
            var recStart = at
            if (p >= 1 && code[p] == '.' && code[p - 1] != '.') {
                var j = p - 1
                if (code[j] == '?') j--
                while (j >= 1 && code[j] == '!' && code[j - 1] == '!') j -= 2
                val endR = j + 1
                while (j >= 0) {
                    val c = code[j]
                    if (c == ')' || c == ']' || c == '}') {
                        if (match[j] < 0) break
                        j = match[j] - 1
                        if (c == '}') while (j >= 0 && code[j] == ' ') j--
                        continue
                    }
                    if (c.isLetterOrDigit() || c == '_' || c == '$' || c == '.' || c == '!' || c == '?' && code[j + 1] == '.') { j--; continue }
                    if (c.isWhitespace() && code[j + 1] == '.') {
                        while (j >= 0 && code[j].isWhitespace()) j--
                        continue
                    }
                    break
                }
                receiver = plain.substring(j + 1, endR).replace(LINE_BREAK, "").collapse().takeIf { it.isNotEmpty() }
                recStart = j + 1
            }
            var w = recStart - 1
            while (w >= 0 && code[w].isWhitespace()) w--
            val isNew = w >= 2 && code.startsWith("new", w - 2) && (w < 3 || !code[w - 3].isLetterOrDigit())
            if (!isNew && w >= 0 && DECLARING.containsMatchIn(code.substring(maxOf(0, w - 7), w + 1))) continue
            // In Java and C a name after a type (`void run(`) is a declaration, not a call.
            if (lang in TYPED_DECLS && w >= 0 && recStart == at && (code[w] == '>' && code.getOrElse(w - 1) { ' ' } != '-' || code[w] == ']' || code[w].isLetterOrDigit() || code[w] == '_') &&
                WORD_BEFORE.find(code.substring(maxOf(0, w - 30), w + 1))?.value !in CALL_AFTER) continue
            if (isNew) receiver = null
            val constructs = isNew || lang in IMPLICIT_NEW && name[0].isUpperCase() && (receiver == null || '(' !in receiver)
            val owner = generateSequence(caller.parent) { it.parent }.firstOrNull { it.isType }
            val receiverType = when {
                receiver == null -> null
                receiver == "this" -> owner?.name
                receiver == "super" -> owner?.supertypes?.firstOrNull()?.second
                receiver.all { it.isLetterOrDigit() || it == '_' || it == '.' } ->
                    varTypes[receiver]?.takeIf { it.isNotEmpty() } ?: receiver.takeIf { it[0].isUpperCase() }
                else -> null
            }
            out += ParsedCall(ids.getValue(caller), name, receiver, receiverType, args(m.range.last), lineOf(at), constructs, lang.family)
        }
        return out
    }

    fun typeRefs(): List<ParsedTypeRef> {
        val refs = LinkedHashMap<String, ParsedTypeRef>()
        val skipLines = HashSet<Int>()
        for (l in 1..lineStarts.size) {
            val line = code.substring(lineStarts[l - 1], lineEnd(l))
            if (PACKAGE.containsMatchIn(line)) skipLines += l
            val m = IMPORT.find(line) ?: continue
            skipLines += l
            val path = m.groupValues[1]
            val ref = if (m.groupValues[2].isNotEmpty()) ParsedTypeRef("*", l, "import", path, null, lang.family)
            else ParsedTypeRef(path.substringAfterLast('.'), l, "import", path.substringBeforeLast('.', "").ifEmpty { null },
                m.groupValues[3].ifEmpty { null }, lang.family)
            refs["$l|${ref.name}|import"] = ref
        }
        for (d in decls) for ((kind, written) in d.supertypes) {
            val header = code.substring(d.nameAt, maxOf(d.nameAt, if (d.bodyStart >= 0) d.bodyStart else d.end + 1))
            val l = lineOf(d.nameAt + (Regex("\\b${written.substringAfterLast('.')}\\b").find(header)?.range?.first ?: 0))
            refs.putIfAbsent("$l|${written.substringAfterLast('.')}", ParsedTypeRef(written.substringAfterLast('.'), l, kind,
                written.substringBeforeLast('.', "").ifEmpty { null }, null, lang.family))
        }
        val declNames = decls.mapTo(HashSet()) { it.nameAt }
        for (m in UPPER.findAll(code)) {
            val name = m.groupValues[2]
            val at = m.groups[2]!!.range.first
            val l = lineOf(at)
            if (l in skipLines || at in declNames || name.length < 2 || '_' in name && name == name.uppercase()) continue
            var j = at - 1
            if (j >= 0 && code[j] == '.') {
                j--
                while (j >= 0 && (code[j].isLetterOrDigit() || code[j] == '_' || code[j] == '.')) j--
            }
            val qualifier = if (j < at - 1) code.substring(j + 1, at - 1).trim('.').ifEmpty { null } else null
            refs.putIfAbsent("$l|$name", ParsedTypeRef(name, l, if (m.groupValues[1].isEmpty()) "type" else "annotation", qualifier, null, lang.family))
        }
        return refs.values.toList()
    }
}
