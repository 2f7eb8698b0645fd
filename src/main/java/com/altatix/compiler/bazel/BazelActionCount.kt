package com.altatix.compiler.bazel

/** Action totals for one mnemonic. */
public data class BazelActionCount(
  /** Bazel's mnemonic for the action. */
  val mnemonic: String,
  /** Number of actions executed. */
  val executed: Long = 0,
  /** Number of actions created. */
  val created: Long = 0,
)
