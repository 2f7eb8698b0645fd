/*
 * Decides whether a repository-relative path names a file that marks a project root. Exact names
 * and suffixes are built once from the ProjectMarkers patterns, a fixed list and the
 * BazelBuildFiles sets. isProjectMarkerPath rejects ignored paths and anything under a bazel-
 * directory, then matches the name or suffix.
 */
package app.build

import com.altatix.projectmodel.ProjectMarkers

object ProjectRootMarkers {
    /**
     * Non-wildcard patterns are kept whole and compared only against the file name.
     */
    private val markerFileNames: Set<String> = buildSet {
        addAll(ProjectMarkers.markerPatterns().filterNot(FileMatcher::isWildcardPattern))
        addAll(
            setOf(
                "gradle.properties",
                "libs.versions.toml",
                "Package.resolved",
                "project.pbxproj",
                "contents.xcworkspacedata",
                "CMakePresets.json",
                "CMakeUserPresets.json",
                "justfile",
                "Justfile",
                ".justfile",
                ".bazelversion",
                "meson_options.txt",
                "meson.options",
                "BUCK",
                "BUCK.v2",
                "configure",
                "Makefile.in",
                "vcpkg-configuration.json",
                "conan.lock",
                "composer.lock",
                "artisan",
                "phpstan.neon",
                "phpstan.neon.dist",
                "phpstan.dist.neon",
                "Gemfile.lock",
                "Rakefile",
                "rakefile",
                ".ruby-version",
                "config.ru",
                "build.properties",
                "plugins.sbt",
                ".mill-version",
                "launchSettings.json",
                "Directory.Build.props",
                "Directory.Packages.props",
                ".busted",
                "app.R",
                "ui.R",
                "server.R",
                "plumber.R",
                "Manifest.toml",
                "JuliaManifest.toml",
            )
        )
        addAll(BazelBuildFiles.workspaceMarkers)
        addAll(BazelBuildFiles.buildFileNames)
    }

    private val markerSuffixes: List<String> = buildSet {
        // Wildcard patterns lose a leading '*', so "*.x" becomes ".x". The set drops duplicates
        // before the list is made.
        addAll(ProjectMarkers.markerPatterns().filter(FileMatcher::isWildcardPattern).map { it.removePrefix("*") })
        addAll(
            listOf(
                ".bzl",
                ".cmake",
                ".pro",
                ".rake",
                ".sbt",
            )
        )
    }.toList()

    fun isProjectMarkerPath(path: String): Boolean {
        if (RepoFileChecks.isIgnoredPath(path)) return false

        // Only directory segments are checked, so "bazel-out/a/BUILD" is rejected, but a file
        // itself named bazel-something is not rejected here.
        val parentDirs = path.split('/').dropLast(1)
        if (parentDirs.any { it.startsWith("bazel-") }) return false

        val fileName = path.substringAfterLast('/')
        // Suffixes are tested against the whole path, not just the file name.
        return fileName in markerFileNames || markerSuffixes.any(path::endsWith)
    }
}
