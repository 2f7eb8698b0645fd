package app.build

/**
 * Matches file names against manifest patterns: an exact name (`pom.xml`), or a `*.ext`
 * wildcard (`*.rockspec`). Paths under version-control, dependency and output folders never match.
 */
object FileMatcher {
    private val ignoredDirs = setOf(".git", ".hg", ".svn", "node_modules", ".venv", "venv", "__pycache__", "vendor", "target", ".gradle", ".idea")

    fun isWildcardPattern(pattern: String): Boolean = pattern.startsWith("*")

    fun matchesAny(name: String, patterns: Set<String>): Boolean =
        patterns.any { if (isWildcardPattern(it)) name.endsWith(it.substring(1)) else name == it }

    /** Whether [path] lies in a folder no unit is looked for in. */
    fun isIgnored(path: String): Boolean =
        path.split('/').dropLast(1).any { it in ignoredDirs || it.startsWith("bazel-") }

    /** The matching files directly in [dir], as project paths. */
    fun match(files: ProjectFiles, dir: String, patterns: Set<String>): List<String> = findMatches(files, dir, patterns)

    /** The matching files directly in [dir], as project paths. */
    fun findMatches(files: ProjectFiles, dir: String, patterns: Set<String>): List<String> =
        files.listFiles(dir).filter { '/' !in it && matchesAny(it, patterns) }.map { ProjectFiles.join(dir, it) }
}
