package app.build

/**
 * Whether a language server is working, on which [task], and the last [problem] it told of.
 */
data class Readiness(val busy: Boolean, val task: String?, val problem: String?)
