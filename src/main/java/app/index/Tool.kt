/*
 * Defines the contract every agent tool fulfils: descriptive properties for the model and UI, an
 * argument schema, the effect and parallelism it declares, and a suspending invoke that turns a
 * ToolCall into a ToolResult.
 */
package app.index

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * A tool the agent can call: its name, the text that tells the model what it does, the schema of
 * its arguments, and the call itself. [ToolBase] is the base the tools extend.
 */
interface Tool {
    val name: String
    val title: String
    val description: String
    val toolSpecification: JsonObjectSchema

    /** True for tools that read the open folder, so they need one to be open. */
    val readsFolder: Boolean get() = false
    val effect: ToolEffect

    fun allowsParallel(): Boolean

    suspend fun invoke(call: ToolCall): ToolResult
}
