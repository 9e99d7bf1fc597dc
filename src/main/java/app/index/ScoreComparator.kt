/*
 * Orders symbol rows by descending matchScore for the query's text and kind, so rows whose
 * callability fits the expected kind (score 2) precede the rest (score 0).
 */
package app.index

import com.altatix.client.request.TraceTokenQuery
import com.altatix.codeindexer.model.SymbolRow

import java.util.Comparator

internal class ScoreComparator(private val query: TraceTokenQuery) : Comparator<SymbolRow> {
    override fun compare(left: SymbolRow, right: SymbolRow): Int = compareValues(
        TraceResolver.matchScore(right, query.text, query.kind),
        TraceResolver.matchScore(left, query.text, query.kind),
    )
}
