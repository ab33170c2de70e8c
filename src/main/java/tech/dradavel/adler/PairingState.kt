/*
 * Immutable pairing snapshot; the defaults describe the starting state with no link.
 */
package tech.dradavel.adler

data class PairingState(
    val mode: PairingMode = PairingMode.NoLink,
    val pendingLink: PairingLink? = null,
    val pairedHost: PairedHost? = null,
    val notice: String? = null,
)
