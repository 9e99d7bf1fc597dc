/*
 * Imports compiler-produced SCIP indexes into the folder's CompilerStore. execute decodes each
 * index with ScipReader and maps every document onto the open folder's root. It collects
 * definitions as owner chains with file and 1-based line, tallies files, references, ambiguous
 * chains and unmatched definitions, and makes one CompilerStore.record call. ScipReader walks
 * protobuf fields by hand and splits symbol strings into descriptors.
 */
package com.altatix.workspace.cone.flows

import app.index.CodeIndexReader
import app.index.CompilerStore
import app.index.ToolException
import com.altatix.codeindexer.compiler.CompilerDefinition
import java.nio.file.Files
import java.nio.file.Path

/**
 * Folds an external compiler index into the folder's [CompilerStore]: the definitions a compiler
 * indexer wrote in a SCIP index (`index.scip`), keyed by their owner chain (`Owner.member`).
 */
internal object FoldExternalIndex {
    /**
     * Reads every SCIP file of [paths] (each pair is an index file and the project folder its paths are
     * relative to, in either order) and records the definitions found under [indexerName].
     */
    fun execute(
        graph: CodeIndexReader,
        index: CompilerStore,
        paths: Map<Path, Path>,
        indexerName: String,
        options: Map<String, String>,
    ) {
        val root = graph.rootDir.toAbsolutePath().normalize()
        val definitions = ArrayList<Pair<List<String>, CompilerDefinition>>()
        // Symbols seen in references and in definitions; their difference, taken at record, counts
        // symbols used but defined in no document read.
        val referenced = HashSet<String>()
        val defined = HashSet<String>()
        // A tool name given in options wins; otherwise the first non-empty tool named by an index
        // is taken, and indexerName if none names one.
        var tool = options["tool"].orEmpty()
        var files = 0
        var unmatched = 0
        for ((first, second) in paths) {
            // The pair may come in either order: whichever entry is a regular file is the index,
            // and if neither is, the call fails with 404.
            val (indexFile, projectRoot) = if (Files.isRegularFile(first)) first to second else second to first
            if (!Files.isRegularFile(indexFile)) {
                throw ToolException(404, "No compiler index file at $first or $second.")
            }
            val scip = ScipReader.read(Files.readAllBytes(indexFile))
            if (tool.isEmpty()) tool = scip.tool
            for (document in scip.documents) {
                files++
                val absolute = projectRoot.toAbsolutePath().normalize().resolve(document.path).normalize()
                // Documents outside the root get no path; others get a root-relative path with '/'
                // separators, e.g. root /w, project /w/app and document src/A.kt give
                // "app/src/A.kt".
                val path = if (absolute.startsWith(root)) root.relativize(absolute).joinToString("/") else null
                for (occurrence in document.occurrences) {
                    if (occurrence.symbol.startsWith("local ")) continue
                    if (!occurrence.definition) {
                        referenced += occurrence.symbol
                        continue
                    }
                    // Recorded before the checks below, so a definition that is skipped still
                    // keeps its symbol out of the external count.
                    defined += occurrence.symbol
                    // Namespace parts are dropped so the key is the owner chain only: a symbol
                    // ending "com/x/Foo#bar()." keys as [Foo, bar].
                    val descriptors = ScipReader.descriptors(occurrence.symbol).filter { it.second != "namespace" }
                    if (descriptors.isEmpty()) continue
                    // A definition whose file lies outside the root or is not on disk counts as
                    // unmatched rather than being recorded.
                    if (path == null || !Files.isRegularFile(absolute)) {
                        unmatched++
                        continue
                    }
                    val (name, kind) = descriptors.last()
                    // SCIP lines are 0-based, so one is added for the store's 1-based lines.
                    definitions += descriptors.map { it.first } to CompilerDefinition(path, occurrence.line + 1, name, kind)
                }
            }
        }
        // Counts distinct chains with more than one definition: three definitions keyed [Foo,
        // bar], as overloads give once method disambiguators are dropped, count once.
        val ambiguous = definitions.groupingBy { it.first }.eachCount().count { it.value > 1 }
        index.record(
            indexer = indexerName,
            tool = tool.ifEmpty { indexerName },
            definitions = definitions,
            files = files,
            linked = definitions.size,
            external = (referenced - defined).size,
            ambiguous = ambiguous,
            unmatched = unmatched,
        )
    }
}

/** A small reader of the SCIP protobuf format: documents, their occurrences and the tool name. */
internal object ScipReader {
    class Occurrence(val symbol: String, val line: Int, val definition: Boolean)
    class Document(val path: String, val occurrences: List<Occurrence>)
    class Index(val tool: String, val documents: List<Document>)

    fun read(bytes: ByteArray): Index {
        var tool = ""
        val documents = ArrayList<Document>()
        fields(bytes) { number, value ->
            when (number) {
                // Field 1 is the metadata, whose field 2 is the tool info, whose field 1 is the
                // tool name; field 2 holds each document, and any other field is ignored.
                1 -> fields(value as ByteArray) { n, v ->
                    if (n == 2) fields(v as ByteArray) { m, name -> if (m == 1) tool = String(name as ByteArray) }
                }
                2 -> documents += document(value as ByteArray)
            }
        }
        return Index(tool, documents)
    }

    private fun document(bytes: ByteArray): Document {
        var path = ""
        val occurrences = ArrayList<Occurrence>()
        fields(bytes) { number, value ->
            when (number) {
                1 -> path = String(value as ByteArray)
                2 -> occurrences += occurrence(value as ByteArray)
            }
        }
        return Document(path, occurrences)
    }

    private fun occurrence(bytes: ByteArray): Occurrence {
        val range = ArrayList<Long>()
        var symbol = ""
        var roles = 0L
        fields(bytes) { number, value ->
            when (number) {
                1 -> if (value is ByteArray) packed(value, range) else range += value as Long
                2 -> symbol = String(value as ByteArray)
                3 -> roles = value as Long
            }
        }
        // The first range value is the start line, 0 when no range was read; bit 1 of the roles
        // marks a definition.
        return Occurrence(symbol, range.firstOrNull()?.toInt() ?: 0, roles and 1L != 0L)
    }

    /**
     * The descriptors of a global symbol ("scheme manager package version descriptors"), each as
     * (name, kind): namespace, type, term, method, type_parameter, parameter, meta or macro.
     */
    fun descriptors(symbol: String): List<Pair<String, String>> {
        // Four space-separated header parts; a doubled space inside a part stands for one space.
        var i = 0
        // Steps past four header spaces, a doubled space counting as one escaped character: "s m
        // pkg 1.0 com/x/Foo#bar()." leaves "com/x/Foo#bar().", parsed as com and x namespaces, Foo
        // type and bar method.
        var spaces = 0
        while (i < symbol.length && spaces < 4) {
            if (symbol[i] == ' ') {
                if (i + 1 < symbol.length && symbol[i + 1] == ' ') i++ else spaces++
            }
            i++
        }
        val text = symbol.substring(i)
        val out = ArrayList<Pair<String, String>>()
        var pos = 0
        while (pos < text.length) {
            when (text[pos]) {
                '[', '(' -> {
                    val close = if (text[pos] == '[') ']' else ')'
                    val end = text.indexOf(close, pos).takeIf { it > 0 } ?: return out
                    out += text.substring(pos + 1, end) to (if (close == ']') "type_parameter" else "parameter")
                    pos = end + 1
                    continue
                }
            }
            val name = StringBuilder()
            // A backquoted name runs to the next single backquote; a doubled backquote inside
            // stands for one.
            if (text[pos] == '`') {
                pos++
                while (pos < text.length) {
                    if (text[pos] == '`') {
                        if (pos + 1 < text.length && text[pos + 1] == '`') { name.append('`'); pos += 2; continue }
                        pos++
                        break
                    }
                    name.append(text[pos++])
                }
            } else {
                while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] in "_+-$")) name.append(text[pos++])
            }
            if (pos >= text.length) return out
            when (text[pos]) {
                '/' -> { out += name.toString() to "namespace"; pos++ }
                '#' -> { out += name.toString() to "type"; pos++ }
                '.' -> { out += name.toString() to "term"; pos++ }
                ':' -> { out += name.toString() to "meta"; pos++ }
                '!' -> { out += name.toString() to "macro"; pos++ }
                '(' -> {
                    // The method disambiguator between '(' and ")." is skipped, so overloads share
                    // a name; without a ")." parsing stops there.
                    val end = text.indexOf(").", pos).takeIf { it > 0 } ?: return out
                    out += name.toString() to "method"
                    pos = end + 2
                }
                else -> return out
            }
        }
        return out
    }

    /** Calls [onField] with each field number and its value: a Long for varints, a ByteArray for length-delimited fields. */
    private fun fields(bytes: ByteArray, onField: (Int, Any) -> Unit) {
        val cursor = intArrayOf(0)
        while (cursor[0] < bytes.size) {
            val key = varint(bytes, cursor)
            // The key's low three bits are the wire type and the rest the field number: key 18 is
            // field 2, length-delimited.
            val number = (key ushr 3).toInt()
            when ((key and 7).toInt()) {
                0 -> onField(number, varint(bytes, cursor))
                1 -> cursor[0] += 8
                2 -> {
                    val length = varint(bytes, cursor).toInt()
                    onField(number, bytes.copyOfRange(cursor[0], cursor[0] + length))
                    cursor[0] += length
                }
                5 -> cursor[0] += 4
                else -> throw ToolException(404, "Unsupported protobuf wire type in the compiler index")
            }
        }
    }

    private fun packed(bytes: ByteArray, into: MutableList<Long>) {
        val cursor = intArrayOf(0)
        while (cursor[0] < bytes.size) into += varint(bytes, cursor)
    }

    /**
     * Seven bits per byte, least significant group first, while the high bit is set: bytes 0xAC
     * 0x02 decode to 44 + 2·128 = 300.
     */
    private fun varint(bytes: ByteArray, cursor: IntArray): Long {
        var result = 0L
        var shift = 0
        while (true) {
            val b = bytes[cursor[0]++].toInt() and 0xff
            result = result or ((b and 0x7f).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
        }
    }
}
