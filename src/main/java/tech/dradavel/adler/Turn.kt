/*
 * Holds one conversation turn's speaker, text, user flag and note.
 */
package tech.dradavel.adler

internal data class Turn(
    val speaker: String,
    val body: String,
    val isUser: Boolean,
    val note: String,
)
