package com.altatix.workspace

import app.index.CodeIndexReader
import app.index.TraceResolver
import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.search.ChunkLineMatch

/**
 * The [TraceResolver.Lookup] backend: every call forwards to the [CodeIndexReader].
 *
 * A failing definitions read is reported on stderr and answers an empty map, so
 * callers fall back to name-only output rather than failing.
 */
internal class IndexSourceDelegate(private val reader: CodeIndexReader) : TraceResolver.Lookup {

    override fun findSymbols(names: Collection<String>): List<SymbolRow> =
        reader.graph.getSymbolsByNames(names)

    override fun definitionsAt(chains: Collection<List<String>>): Map<List<String>, List<CompilerDefinition>> =
        try {
            reader.graph.definitions(chains)
        } catch (t: Throwable) {
            // Only the exception's class and message are printed, without a stack trace; a null
            // message prints as "null".
            System.err.println("Trace: the compiler index could not be read, names go by name: ${t::class.simpleName}: ${t.message}")
            emptyMap()
        }

    override fun dependenciesOf(paths: Collection<String>): Map<String, Set<String>> =
        reader.graph.dependencies(paths)

    override fun readSource(path: String): String? = reader.readSource(path)

    override fun filesMatching(texts: Collection<String>, files: Collection<String>): Set<String> =
        reader.store.matchingFiles(texts, files)

    override fun searchLines(text: String, files: Collection<String>, limit: Int): List<ChunkLineMatch> =
        reader.store.search(text, files, limit)
}
