/*
 * A checked pairing link: host origin, ticket, and expiry in epoch milliseconds.
 */
package tech.dradavel.adler

data class PairingLink(
    val hostOrigin: String,
    val ticket: String,
    val expiresAtEpochMillis: Long
)
