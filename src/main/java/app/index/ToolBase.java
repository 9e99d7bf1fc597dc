package app.index;

import com.altatix.ai.agent.ToolCall;
import com.altatix.ai.agent.ToolEffect;
import com.altatix.ai.agent.ToolResult;

import kotlin.coroutines.Continuation;

import tools.jackson.databind.JsonNode;

/**
 * Base for {@link Tool} implementations: a call's arguments are handed to
 * {@link #execute(JsonNode, Continuation)}. Tools are read-only and may run in parallel
 * unless a subclass says otherwise.
 */
public abstract class ToolBase implements Tool {

    /**
     * Every subclass defaults to READ and parallel runs; a tool with side effects has to override
     * both of these.
     */
    @Override
    public ToolEffect getEffect() {
        return ToolEffect.READ;
    }

    @Override
    public boolean allowsParallel() {
        return true;
    }

    /**
     * Execute the tool with the given Jackson argument tree.
     */
    public abstract Object execute(JsonNode args, Continuation<? super ToolResult> continuation);

    @Override
    public Object invoke(ToolCall toolCall,
                         Continuation<? super ToolResult> continuation) {
        // Only the argument tree reaches execute, and the rest of the ToolCall is not passed on.
        return execute(toolCall.getArguments(), continuation);
    }
}
