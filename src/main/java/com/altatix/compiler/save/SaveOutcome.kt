package com.altatix.compiler.save

/** The outcome of a save. */
sealed interface SaveOutcome {
    /** [text] is the resulting text; [by] names what produced it, or null when that is unknown. */
    data class Ran(
        val text: String,
        val by: String? = null,
    ) : SaveOutcome

    /** Nothing ran; [reason] says why. */
    data class Unavailable(
        val reason: String,
    ) : SaveOutcome
}
