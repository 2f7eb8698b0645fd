package com.altatix.languageserver

/**
 * Where a connection to a language server stands; [reason] tells why it closed.
 */
data class SessionStatus(val phase: Phase, val reason: String? = null) {
    enum class Phase { STARTING, READY, CLOSED }
}
