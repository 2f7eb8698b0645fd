package app.build

/** The [paths] whose file name matches a manifest pattern, found with [FileMatcher]'s rules. */
class ExtensionMatcher(private val paths: List<String>) {
    fun match(patterns: Set<String>): List<String> =
        paths.filter { !FileMatcher.isIgnored(it) && FileMatcher.matchesAny(it.substringAfterLast('/'), patterns) }
}
