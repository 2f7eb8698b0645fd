/*
 * Writes a fixed set of files under a root and returns a fresh scan of them. Several tests index,
 * query or sync these BUILD and rc files, so any change here changes the labels, counts and line
 * numbers they expect.
 */
package app.build

import java.nio.file.Files
import java.nio.file.Path

/**
 * A small Bazel workspace for the tests: a library, a binary, a test, an alias, a rule of a class
 * that a .bzl file declares executable, and a .bazelrc that imports another rc file.
 */
object BazelTestWorkspace {
    private val files = mapOf(
        "WORKSPACE" to "",
        ".bazelrc" to "build --jobs=2\nimport %workspace%/tools/bazel.rc\n",
        "tools/bazel.rc" to "build:ci --keep_going\ntest:ci --test_output=errors\n",
        "tools/BUILD" to "",
        "tools/defs.bzl" to """
            def _impl(ctx):
                out = ctx.actions.declare_file(ctx.label.name)
                ctx.actions.write(out, "#!/bin/sh\n", is_executable = True)
                return [DefaultInfo(executable = out)]

            deploy = rule(implementation = _impl, executable = True)
        """.trimIndent(),
        "lib/BUILD" to """
            cc_library(
                name = "cart",
                srcs = ["cart.cc"],
                hdrs = ["cart.h"],
                visibility = ["//visibility:public"],
            )
        """.trimIndent(),
        "lib/cart.cc" to "int cart() { return 0; }\n",
        "lib/cart.h" to "int cart();\n",
        "app/BUILD" to """
            load("//tools:defs.bzl", "deploy")

            cc_binary(
                name = "main",
                srcs = ["main.cc"],
                deps = ["//lib:cart"],
            )

            cc_test(
                name = "main_test",
                srcs = ["main_test.cc"],
                deps = ["//lib:cart"],
            )

            alias(
                name = "run",
                actual = ":main",
            )

            deploy(name = "ship")
        """.trimIndent(),
        "app/main.cc" to "#include \"lib/cart.h\"\nint main() { return cart(); }\n",
        "app/main_test.cc" to "#include \"lib/cart.h\"\nint main() { return cart(); }\n",
    )

    fun write(root: Path): ProjectFiles {
        for ((path, text) in files) {
            // Parent folders are created for every file. For WORKSPACE that is the root itself,
            // which already exists.
            Files.createDirectories(root.resolve(path).parent)
            Files.writeString(root.resolve(path), text)
        }
        // The scan runs after all the writes, so it sees every file.
        return ProjectFiles.scan(root)
    }
}
