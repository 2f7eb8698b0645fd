package com.altatix.sourceparser.bazel

import app.build.BuildRuleReader
import app.build.SyntaxTree

/** The `bazel_dep` declarations of a MODULE.bazel file. */
data class ModuleFile(val deps: List<Dep>) {
    /** `bazel_dep(name, version, dev_dependency)` at 1-based [line]. */
    data class Dep(val name: String, val version: String?, val dev: Boolean, val line: Int)

    companion object {
        fun parse(tree: SyntaxTree): ModuleFile = ModuleFile(
            BuildRuleReader.read(tree).filter { it.kind == "bazel_dep" }.map {
                Dep(it.name, it.strings["version"], it.strings["dev_dependency"] == "True", it.line)
            },
        )
    }
}
