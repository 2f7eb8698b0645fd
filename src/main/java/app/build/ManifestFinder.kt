package app.build

/** The names a Julia project's resolved manifest may have, in the order Julia looks for them. */
object ManifestFinder {
    fun lockfileNames(): List<String> = listOf("JuliaManifest.toml", "Manifest.toml")
}
