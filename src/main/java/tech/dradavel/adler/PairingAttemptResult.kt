package tech.dradavel.adler

/**
 * Failed carries a message that can be shown to the user as it is.
 */
sealed interface PairingAttemptResult {
    /**
     * The host the screen shows and keeps after Dismiss.
     */
    data class Succeeded(val host: PairedHost) : PairingAttemptResult
    data class Failed(val message: String) : PairingAttemptResult
}
