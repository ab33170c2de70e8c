/*
 * Events of the pairing flow: a scanned link, a pair request with unlock state, success, failure
 * with a message, or dismissal.
 */
package tech.dradavel.adler

sealed interface PairingEvent {
    data class LinkScanned(val link: PairingLink) : PairingEvent
    data class PairRequested(val phoneUnlocked: Boolean) : PairingEvent
    data class PairSucceeded(val host: PairedHost) : PairingEvent
    data class PairFailed(val message: String) : PairingEvent
    data object Dismiss : PairingEvent
}
