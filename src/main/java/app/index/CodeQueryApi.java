package app.index;

import com.altatix.client.response.CallChainResponse;
import com.altatix.client.response.CodeSpanResponse;
import com.altatix.client.response.FlowEdge;
import com.altatix.client.response.FlowNode;
import com.altatix.client.response.ReferencesResponse;
import com.altatix.client.response.SymbolResponse;
import com.altatix.sourceparser.usage.UsageKind;

import java.util.List;

/**
 * The parser's query surface, as the code tools read it.
 */
public interface CodeQueryApi {
    FlowNode getFlowNode(String nodeId);

    /**
     * Unlike SourceIndex, one method serves both edge directions and the boolean picks which.
     */
    List<FlowEdge> getFlowEdges(String id, boolean out);

    List<SymbolResponse> findSymbols(String query, String file);

    ReferencesResponse findReferences(String symbolId);

    /**
     * depth is a boxed Integer and may be passed as null, while line is a plain int and
     * cannot be null.
     */
    CallChainResponse getCallChain(String symbolId, String file, int line, String label, UsageKind kind, Integer depth, String direction);

    CodeSpanResponse getCodeSpan(String symbolId, int maxLines);

    /**
     * This reads by file and line range rather than by symbol id.
     */
    CodeSpanResponse getCodeSpanRange(String file, int startLine, int endLine);

    List<SymbolResponse> findSymbolsInFile(String file);

    boolean hasSymbol(String symbolId);

    boolean isIndexedFile(String file);

    String describeSymbol(String symbolId);
}
