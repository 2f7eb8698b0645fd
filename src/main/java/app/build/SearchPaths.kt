/*
 * Lists candidate folders to search for installed tools, built from a home directory and an
 * environment map.
 */
package app.build

import java.nio.file.Path

/** Folders where tools are often installed but that a GUI app's PATH tends to miss. */
object SearchPaths {
    /**
     * Order is kept as written: the CARGO_HOME and GOPATH bins come first and are skipped when
     * unset, then home-relative folders, then fixed system folders. No folder is checked for
     * existence, so callers may get paths that are not there.
     */
    fun defaultDirs(home: Path, env: Map<String, String>): List<Path> = listOfNotNull(
        env["CARGO_HOME"]?.let { Path.of(it, "bin") },
        env["GOPATH"]?.let { Path.of(it, "bin") },
        home.resolve(".cargo/bin"),
        home.resolve("go/bin"),
        home.resolve(".local/bin"),
        home.resolve("bin"),
        home.resolve(".dotnet"),
        home.resolve(".dotnet/tools"),
        home.resolve(".juliaup/bin"),
        home.resolve(".luarocks/bin"),
        home.resolve(".composer/vendor/bin"),
        home.resolve(".npm-global/bin"),
        home.resolve(".volta/bin"),
        home.resolve(".bun/bin"),
        home.resolve(".pyenv/shims"),
        home.resolve(".rbenv/shims"),
        home.resolve(".sdkman/candidates/gradle/current/bin"),
        home.resolve(".sdkman/candidates/maven/current/bin"),
        home.resolve(".sdkman/candidates/sbt/current/bin"),
        Path.of("/opt/homebrew/bin"),
        Path.of("/usr/local/bin"),
        Path.of("/usr/bin"),
        Path.of("/bin"),
        Path.of("/snap/bin"),
    )
}
