package app.build

/** MSBuild project file patterns. */
object ProjectFilePatterns {
    fun defaults(): Set<String> = setOf("*.csproj", "*.fsproj", "*.vbproj")
}
