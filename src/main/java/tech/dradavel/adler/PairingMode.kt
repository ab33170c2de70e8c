/*
 * States of the pairing flow, from having no link through pairing to paired or failed.
 */
package tech.dradavel.adler

enum class PairingMode {
    NoLink,
    ReadyToPair,
    Pairing,
    Paired,
    Failed
}
