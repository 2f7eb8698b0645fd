/*
 * Derives a rule's package and target name from its label, and classifies the rule by the last
 * dot-separated segment of its kind.
 */
package app.build

import com.altatix.compiler.bazel.BazelRule

// Classification helpers for Bazel rules.
object BazelRuleUtils {

  fun packageOf(rule: BazelRule): String = KeyFormat.packageOf(rule.label)

  fun targetNameOf(rule: BazelRule): String = KeyFormat.nameOf(rule.label)

  fun isTest(rule: BazelRule): Boolean {
    val kind = rule.kind.substringAfterLast('.')
    return kind.endsWith("_test") || kind == "test_suite"
  }

  fun isBinary(rule: BazelRule): Boolean =
    rule.kind.substringAfterLast('.').endsWith("_binary")

  /** Bazel command ("run"/"test"/"build") used for the rule. */
  fun runCommand(rule: BazelRule): String =
    rule.runs ?: when {
      // An explicit runs value wins; otherwise a kind such as x.java_test yields "test", checked
      // before the binary case.
      isTest(rule) -> "test"
      isBinary(rule) -> "run"
      else -> "build"
    }
}
