/*
 * Thrown by readBounded when a pairing response grows too large.
 */
package tech.dradavel.adler

internal class PairingHttpException(cause: Throwable? = null) : Exception(cause)
