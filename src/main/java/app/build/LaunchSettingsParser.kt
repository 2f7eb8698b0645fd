package app.build

import com.altatix.client.Json

/** Reads a .NET project's `Properties/launchSettings.json`. */
object LaunchSettingsParser {
    /** A launch profile: its name, its `applicationUrl` if any, and the 1-based line of its name. */
    data class Profile(val name: String, val url: String?, val line: Int?)

    /**
     * The profiles `dotnet run --launch-profile` can start (`"commandName": "Project"`), in file
     * order. Null for text that is not JSON.
     */
    fun parse(text: String): List<Profile>? {
        val root = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
        val lines = text.lines()
        return root.path("profiles").properties()
            .filter { it.value.path("commandName").asString() == "Project" }
            .map { (name, profile) ->
                val line = lines.indexOfFirst { it.trimStart().startsWith(Json.write(name)) }
                Profile(name, profile.path("applicationUrl").takeIf { it.isString }?.asString(), line.takeIf { it >= 0 }?.plus(1))
            }
    }
}
