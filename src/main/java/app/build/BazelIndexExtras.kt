package app.build

import com.altatix.compiler.bazel.BazelIndex

/**
 * What an index read from BUILD files alone lacks against a synced one: the verbs ("test", "run")
 * of aliases and of rules whose class a .bzl file declares executable.
 */
object BazelIndexExtras {
    /** The executable rule classes that the .bzl files under [dir] define. */
    fun collect(files: ProjectFiles, dir: String): Set<String> = BazelTargetResolver.collectExecutableRules(files, dir)

    fun merge(index: BazelIndex, extras: Set<String>): BazelIndex = BazelTargetResolver.rewriteAliasedRules(index, extras)
}
