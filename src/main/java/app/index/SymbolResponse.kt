package app.index

import com.altatix.client.response.SymbolResponse
import com.altatix.codeindexer.model.SymbolRow

// Converts an index row to its HTTP response type.
internal fun SymbolRow.toSymbolResponse() = SymbolResponse(
    id = id,
    name = name,
    owner = owner,
    kind = kind,
    language = language,
    file = path,
    startLine = startLine,
    endLine = endLine,
    callable = callable,
    signature = signature,
)
