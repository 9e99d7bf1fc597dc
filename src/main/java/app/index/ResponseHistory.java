/*
 * Keeps agent responses as a list and as an observable StateFlow. It can be cleared or closed and
 * yields a time-based snippet pair.
 */
package app.index;

import com.altatix.client.response.AgentResponse;

import java.util.List;

import kotlin.Pair;

import kotlinx.coroutines.flow.StateFlow;

public interface ResponseHistory extends AutoCloseable {
    List<AgentResponse> getResponses();

    StateFlow<List<AgentResponse>> getResponsesFlow();

    void clear();

    Pair<String, String> getResponseSnippet(long now);
}
