package app.build

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * A tool the editor's assistant calls: its [name] and [description] for the model, its arguments'
 * [inputSchema], and [execute], which answers one call with text. Bad arguments are reported by
 * throwing [ToolInputException], whose message goes back to the model.
 */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val inputSchema: JsonObjectSchema
    val effect: ToolEffect

    suspend fun execute(call: ToolCall): ToolResult
}
