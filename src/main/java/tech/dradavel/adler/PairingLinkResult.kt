/*
 * Result of parsePairingLink: an accepted link, or Rejected with no reason.
 */
package tech.dradavel.adler

sealed interface PairingLinkResult {
    data class Accepted(val link: PairingLink) : PairingLinkResult
    data object Rejected : PairingLinkResult
}
