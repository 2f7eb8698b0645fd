package com.altatix.compiler.structure.panel

data class GradleProject(
    /** Gradle path, e.g. :modules:domain (":" for the root project). */
    val path: String,
    /** Project directory. */
    val dir: String,
    /** Build file, or null. */
    val build: String?,
    /** Whether the project is an application. */
    val application: Boolean = false,
) {
    /**
     * ":modules:domain" gives "domain", and the root ":" gives an empty name.
     */
    val name: String get() = path.substringAfterLast(':')
    /**
     * ":modules:domain" gives ":modules". ":app" leaves an empty prefix, which maps to ":".
     */
    val parent: String? get() = if (path == ROOT) null else path.substringBeforeLast(':').ifEmpty { ROOT }

    companion object {
        const val ROOT = ":"

        /**
         * This applies the same rule as parent, to a bare path.
         */
        fun parentPath(p: String): String? =
            if (p == ROOT) null else p.substringBeforeLast(':').ifEmpty { ROOT }

        fun joinPath(parent: String, name: String): String =
            if (parent == ROOT) name else "$parent:$name"
    }
}
