package app.build

/** Python package names compared the PEP 503 way. */
object NameNormalizer {
    private val separators = Regex("[-_.]+")

    /** `Foo.Bar_baz` and `foo-bar-baz` both give `foo-bar-baz`. */
    fun normalize(name: String): String = separators.replace(name.trim(), "-").lowercase()
}
