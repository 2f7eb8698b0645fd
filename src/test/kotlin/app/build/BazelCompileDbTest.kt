/*
 * Runs a real Bazel sync on a workspace with a single library, waits for compile_commands.json to
 * appear in the Bazel project's folder, then checks its only entry. Bazel must be installed. The
 * workspace's .bazelrc points rules_cc and rules_java at local repositories that localRules
 * writes, so the build fetches neither.
 */
package app.build

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A Bazel sync through the start, after which the post-sync hook writes compile_commands.json from a real `bazel aquery`. */
class BazelCompileDbTest {
    /**
     * Creates the parent folders first, so files can be written in any order and at any depth.
     */
    private fun write(root: Path, path: String, text: String) {
        Files.createDirectories(root.resolve(path).parent)
        Files.writeString(root.resolve(path), text)
    }

    /** Bazel 4 fetches rules_cc and rules_java from the network; these local ones hand on to its native rules. */
    private fun localRules(root: Path): String {
        val rules = mapOf(
            "rules_cc/cc/defs.bzl" to listOf("cc_binary", "cc_library", "cc_test", "cc_toolchain", "cc_toolchain_suite", "cc_import", "objc_library"),
            "rules_java/java/defs.bzl" to listOf("java_binary", "java_import", "java_library", "java_runtime", "java_toolchain", "java_test", "java_plugin"),
        )
        for ((path, names) in rules) {
            // Each name becomes a Starlark function that passes its keyword arguments on to the
            // native rule of the same name.
            write(root, path, names.joinToString("") { "def $it(**kwargs):\n    native.$it(**kwargs)\n\n" })
            // The repository root gets an empty WORKSPACE and the defs.bzl folder an empty BUILD.
            // Bazel needs these to treat them as a repository and as a package it can load from.
            write(root, path.substringBefore('/') + "/WORKSPACE", "")
            write(root, path.substringBeforeLast('/') + "/BUILD", "")
        }
        // One line per repository, e.g. `build --override_repository=rules_cc=<dir>/rules_cc`.
        return rules.keys.joinToString("") { "build --override_repository=${it.substringBefore('/')}=${root.resolve(it.substringBefore('/'))}\n" }
    }

    @Test
    fun `a Bazel sync leaves the workspace's compile commands`(@TempDir dir: Path) = runBlocking {
        val folder = dir.resolve("ws")
        write(folder, "bzl/WORKSPACE", "")
        write(folder, "bzl/.bazelrc", localRules(dir.resolve("rules")))
        write(folder, "bzl/lib/BUILD", "cc_library(name = \"cart\", srcs = [\"cart.cc\"], hdrs = [\"cart.h\"])\n")
        write(folder, "bzl/lib/cart.cc", "int cart() { return 0; }\n")
        write(folder, "bzl/lib/cart.h", "int cart();\n")
        val files = ProjectFiles.scan(folder).paths
        CompilerModule(dir.resolve("data")).use { module ->
            module.structure.structureAt(folder, files, "bazel:bzl")
            // The sync ran for project id "bazel:bzl", so the database belongs in the bzl folder
            // and not in the scanned folder.
            val database = folder.resolve("bzl/compile_commands.json")
            // The file is written some time after structureAt returns. The loop polls every 200
            // ms, and withTimeout fails the test after 300 seconds.
            withTimeout(300_000) { while (!Files.exists(database)) delay(200) }
            // `single` requires the database to hold exactly one entry.
            val entry = Json.mapper.readTree(Files.readString(database)).single()
            assertEquals(folder.resolve("bzl/lib/cart.cc").toString(), entry.path("file").asString())
            assertEquals(folder.resolve("bzl").toString(), entry.path("directory").asString())
            // The first argument is the compiler; this test expects Bazel to pick up /usr/bin/gcc
            // on the machine.
            assertEquals("/usr/bin/gcc", entry.path("arguments").first().asString())
        }
    }
}
