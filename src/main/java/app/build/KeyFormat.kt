package app.build

/**
 * Pure string helpers for labels of the form `//package:name`, optionally prefixed
 * with `@` or `@@`.
 */
object KeyFormat {
    /**
     * Strips a leading `@@` and then a leading `@`. The rest must start with `//`, otherwise `null`.
     * A label without `:` gets its last path segment appended as `:name`.
     */
    fun normalizeKey(label: String): String? {
        // Order matters: "@@//a/b" becomes "//a/b", and "@@@//x" also becomes "//x" because a
        // third "@" is removed by the second step.
        val stripped = label.removePrefix("@@").removePrefix("@")
        if (!stripped.startsWith("//")) return null
        // Example: "//foo/bar" becomes "//foo/bar:bar".
        return if (':' in stripped) stripped else "$stripped:${stripped.substringAfterLast('/')}"
    }

    /** The part between an optional leading `//` and the first `:`. */
    fun packageOf(canonical: String): String = canonical.removePrefix("//").substringBefore(':')

    /** Everything after the first `:`, or the whole string when there is none. */
    fun nameOf(canonical: String): String = canonical.substringAfter(':')

    /** `package/name`, or just the name when the package part is empty. */
    fun pathOf(canonical: String): String {
        val pkg = packageOf(canonical)
        // Example: "//a/b:c" gives "a/b/c", and "//:v" gives just "v".
        return if (pkg.isEmpty()) nameOf(canonical) else "$pkg/${nameOf(canonical)}"
    }

    /** For an `@`-prefixed spec that [normalizeKey] rejects, the name between the leading `@`s and `//`; otherwise `null`. */
    fun nameFromSpec(spec: String): String? {
        // Example: "@repo//x:y" gives "repo", since the part after the "@" does not start with
        // "//".
        if (!spec.startsWith("@") || normalizeKey(spec) != null) return null
        return spec.trimStart('@').substringBefore("//")
    }
}
