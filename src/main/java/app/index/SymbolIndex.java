/*
 * Declares the lookups the index offers over flow nodes, call edges, symbols, parsed blocks, type
 * references, packages and source text, each keyed by a node id, symbol id or file path; the
 * interface itself holds no state and fixes no call order.
 */
package app.index;

import com.altatix.client.response.CodeSpanResponse;
import com.altatix.client.response.FlowEdge;
import com.altatix.client.response.FlowNode;
import com.altatix.codeindexer.model.SymbolRow;
import com.altatix.codeindexer.model.TypeRefRow;
import com.altatix.sourceparser.parse.ParsedBlock;

import java.util.List;
import java.util.Set;

public interface SymbolIndex {

    FlowNode getFlowNode(String nodeId);

    /**
     * Callers and callees are separate methods here, not one call with a direction flag.
     */
    List<FlowEdge> getCallersOf(String nodeId);

    List<FlowEdge> getCalleesOf(String nodeId);

    SymbolRow getSymbol(String symbolId);

    List<ParsedBlock> parseBlocks(String symbolId);

    List<SymbolRow> getSymbolsInFile(String file);

    /**
     * A Set is taken, so duplicate names collapse before the lookup.
     */
    List<SymbolRow> getSymbolsByNames(Set<String> names);

    List<TypeRefRow> getTypeRefs(String file);

    String packageOf(String file);

    boolean hasFile(String file);

    /**
     * The three numbers reach implementations unchecked here; this interface fixes no relation
     * among them.
     */
    CodeSpanResponse getLines(String file, int fromLine, int toLine, int maxLines);

    String readSource(String file);
}
