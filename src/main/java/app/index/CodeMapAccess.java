/*
 * Runs the caller's knowledge source once and returns its result. A null result is turned into a
 * thrown error whose hint points to list_files and describe_class, so callers never receive null.
 */
package app.index;

import kotlin.jvm.functions.Function0;

public final class CodeMapAccess {

    public static final ProjectKnowledge codeMap(Function0<? extends ProjectKnowledge> source) {
        return requireCodeMap(source);
    }

    private static ProjectKnowledge requireCodeMap(Function0<? extends ProjectKnowledge> source) {
        ProjectKnowledge knowledge = source.invoke();
        // A missing map ends the tool call as an error. This differs from the per-feature
        // fallbacks in ProjectKnowledge, which return ordinary text.
        if (knowledge == null) {
            throw ToolResults.errorWithHint(
                    "The codebase map is not available here.",
                    "list_files and describe_class show the structure instead.");
        }
        return knowledge;
    }
}
