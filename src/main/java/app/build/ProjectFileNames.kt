package app.build

/** Manifest names shared by several build systems' readers. */
object ProjectFileNames {
    fun juliaManifests(): Set<String> = setOf("Project.toml", "JuliaProject.toml")
}
