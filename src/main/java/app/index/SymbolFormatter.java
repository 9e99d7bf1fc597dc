/*
 * Turns parser symbol results into tool text lines and code locations. It also exposes a fixed set
 * of eight type-like kind names. The line and the location label both put the owner and a dot
 * before the name, unless the owner is blank.
 */
package app.index;

import com.altatix.client.response.CodeLocation;
import com.altatix.client.response.SymbolResponse;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class SymbolFormatter {
    private static final Set<String> symbolKinds;

    // One list line: kind, qualified name, location, id and up to 120 chars of the signature.
    private static String formatSymbolLine(SymbolResponse symbol) {
        // A blank owner (empty or whitespace only) drops the prefix entirely. Name Foo with no
        // owner prints as Foo, and with owner Bar it prints as Bar.Foo.
        String ownerPart = StringsKt.isBlank(symbol.getOwner()) ? "" : symbol.getOwner() + ".";
        String base = "- " + symbol.getKind() + " " + ownerPart + symbol.getName() + " · " + symbol.getFile() + ":" + symbol.getStartLine() + "-" + symbol.getEndLine() + " · symbol_id=" + symbol.getId();
        // A blank signature adds nothing, not even the separator. Otherwise the signature is cut
        // first and then wrapped in backquotes.
        String signature = StringsKt.isBlank(symbol.getSignature()) ? "" : " · `" + StringsKt.take(symbol.getSignature(), 120) + "`";
        return base + signature;
    }

    private static CodeLocation buildCodeLocation(SymbolResponse symbol) {
        String label = StringsKt.isBlank(symbol.getOwner()) ? symbol.getName() : symbol.getOwner() + "." + symbol.getName();
        // Start line is used for both ends, so the location points at the declaration line instead
        // of spanning the whole symbol.
        return new CodeLocation(symbol.getFile(), symbol.getStartLine(), symbol.getStartLine(), label);
    }

    /**
     * The eight kind strings fixed in the static block.
     */
    public static final Set<String> getSymbolKinds() {
        return symbolKinds;
    }

    public static final String formatSymbol(SymbolResponse symbol) {
        return SymbolFormatter.formatSymbolLine(symbol);
    }

    public static final CodeLocation toCodeLocation(SymbolResponse symbol) {
        return SymbolFormatter.buildCodeLocation(symbol);
    }

    static {
        symbolKinds = SetsKt.setOf(new String[]{"class", "struct", "interface", "enum", "object", "module", "namespace", "extension"});
    }
}
