package app.build

import com.altatix.projectmodel.nativebuild.VcpkgManifest
import java.nio.file.Path

/**
 * Locate a usable vcpkg to pass as the configure-preset `VCPKG_ROOT` flag. Resolution order: the
 * `$VCPKG_ROOT` environment variable, else the directory of a `vcpkg` binary found by the [PathFinder].
 * Takes the environment map and a [PathFinder] rather than reading the process environment.
 */
object VcpkgLocator {

    /**
     * The vcpkg root usable for `VCPKG_ROOT`, or null when none is found. Never returns a bare binary path:
     * the flag needs the tree, not the executable.
     */
    fun findVcpkgRoot(env: Map<String, String>, finder: PathFinder): Path? {
        // `$VCPKG_ROOT` wins when it points at a vcpkg root.
        env["VCPKG_ROOT"]?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Path.of(it) }.getOrNull() }
            ?.takeIf { VcpkgManifest.probeRoot(it) != null }
            ?.let { return it }

        // This step is also reached when $VCPKG_ROOT is blank, not a valid path, or not a vcpkg
        // root.
        val binary = finder.find("vcpkg") ?: return null
        // Resolve symlinks before taking the parent, so a linked binary leads to its real directory.
        val parent = runCatching { binary.toRealPath().parent }.getOrNull() ?: return null
        // A binary whose real directory is not a vcpkg root yields null here, though isAvailable
        // still counts it.
        return parent.takeIf { VcpkgManifest.probeRoot(it) != null }
    }

    /** Whether any vcpkg - usable or a bare binary - is reachable. */
    fun isAvailable(env: Map<String, String>, finder: PathFinder): Boolean =
        findVcpkgRoot(env, finder) != null || finder.find("vcpkg") != null
}
