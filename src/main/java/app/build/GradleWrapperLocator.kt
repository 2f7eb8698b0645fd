package app.build

/** Finds a Gradle project's wrapper script. */
object GradleWrapperLocator {
    /** The absolute path of the `gradlew` in [dir] or the nearest folder above it, or null. */
    fun locate(dir: String, files: ProjectFiles): String? =
        files.ancestors(dir).map { ProjectFiles.join(it, "gradlew") }.firstOrNull(files::exists)
            ?.let { files.root().resolve(it).toString() }
}
