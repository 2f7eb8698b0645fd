/*
 * Runtime exception that carries a tool exit code alongside its message.
 */
package app.build

class ToolException(
    private val code: Int,
    override val message: String
) : RuntimeException(message) {
    fun getExitCode(): Int = code
}
