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

    override fun definitionsAt(sites: Collection<List<String>>): Map<List<String>, List<CompilerDefinition>> =
        try {
            reader.graph.definitions(sites)
        } catch (t: Throwable) {
            // Only the exception's class and message are printed, without a stack trace; a null
            // message prints as "null".
            System.err.println("Trace: the compiler index could not be read, names go by name: ${t::class.simpleName}: ${t.message}")
            emptyMap()
        }

    override fun dependenciesOf(symbolIds: Collection<String>): Map<String, Set<String>> =
        reader.graph.dependencies(symbolIds)

    override fun readSource(filePath: String): String? = reader.readSource(filePath)

    override fun filesMatching(includes: Collection<String>, excludes: Collection<String>): Set<String> =
        reader.store.matchingFiles(includes, excludes)

    override fun searchLines(query: String, includes: Collection<String>, limit: Int): List<ChunkLineMatch> =
        reader.store.search(query, includes, limit)
}
