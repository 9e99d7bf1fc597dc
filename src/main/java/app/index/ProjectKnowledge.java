/*
 * Project-level queries written as Kotlin suspend functions. Each method takes a Continuation and
 * returns Object, which is either the String result or a suspension marker. The four fetch methods
 * have no body and must be implemented. The four get methods default to a fixed not-available
 * message, so an implementation overrides only the ones it supports.
 */
package app.index;

import kotlin.coroutines.Continuation;

public interface ProjectKnowledge {
    Object fetchDomains(Continuation<? super String> continuation);

    Object fetchImpactOf(String file, Continuation<? super String> continuation);

    Object fetchFileSummary(String query, int limit, Continuation<? super String> continuation);

    Object fetchFileInfo(String file, Continuation<? super String> continuation);

    /**
     * Returning a String directly, without using the continuation, completes the suspend call at
     * once with that text as its value.
     */
    default Object getStart(String section, Continuation<? super String> continuation) {
        return ProjectKnowledge.startFallback(this, section, continuation);
    }

    /**
     * Callers receive this message as a normal result rather than an error, so a tool can pass it
     * on unchanged.
     */
    default Object getImpact(String symbolId, Continuation<? super String> continuation) {
        return ProjectKnowledge.impactFallback(this, symbolId, continuation);
    }

    default Object getDomains(Continuation<? super String> continuation) {
        return ProjectKnowledge.domainsFallback(this, continuation);
    }

    default Object getPathsBetween(String entry, String sink, Continuation<? super String> continuation) {
        return ProjectKnowledge.pathsFallback(this, entry, sink, continuation);
    }

    /**
     * The message is fixed, so it reads the same whatever section is asked for.
     */
    private static Object startFallback(ProjectKnowledge knowledge, String section, Continuation<? super String> continuation) {
        return "Start here is not available here.";
    }

    private static Object impactFallback(ProjectKnowledge knowledge, String symbolId, Continuation<? super String> continuation) {
        return "The impact of a change is not available here.";
    }

    private static Object domainsFallback(ProjectKnowledge knowledge, Continuation<? super String> continuation) {
        return "The domains are not available here.";
    }

    private static Object pathsFallback(ProjectKnowledge knowledge, String entry, String sink, Continuation<? super String> continuation) {
        return "Paths between files are not available here.";
    }
}
