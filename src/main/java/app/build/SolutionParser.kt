package app.build

/** Reads the projects a .NET solution lists: `.sln` `Project(...) = "App", "src\App\App.csproj", ...` lines, or `.slnx` `<Project Path="...">` elements. */
object SolutionParser {
    /** One listed project, with its path relative to the solution's folder and `/` separators. */
    data class SolutionEntry(val path: String)

    private val SLN = Regex("""^Project\("\{[^}]+}"\)\s*=\s*"[^"]*",\s*"([^"]+)"""", RegexOption.MULTILINE)
    private val SLNX = Regex("""<Project\s+Path="([^"]+)"""")

    fun parse(path: String, text: String): List<SolutionEntry> =
        (if (path.endsWith(".slnx")) SLNX else SLN).findAll(text)
            .map { SolutionEntry(it.groupValues[1].replace('\\', '/')) }
            .filter { FileMatcher.matchesAny(it.path.substringAfterLast('/'), ProjectFilePatterns.defaults()) }
            .toList()
}
