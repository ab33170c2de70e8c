package tech.dradavel.adler

/**
 * The Host a phone paired with: its scanned origin and the device id it gave this phone.
 */
data class PairedHost(
    val hostOrigin: String,
    val deviceId: String
)
