/*
 * Pure reducer that turns each pairing event into the next state, plus a helper that resumes a
 * pending request after unlock. Scan, success and failure events build fresh states and discard
 * any earlier link or host. Requests and dismissals carry the old state forward.
 */
package tech.dradavel.adler

fun reducePairingState(
    state: PairingState,
    event: PairingEvent,
): PairingState = when (event) {
    is PairingEvent.LinkScanned -> PairingState(
        mode = PairingMode.ReadyToPair,
        pendingLink = event.link,
        notice = "Unlock this phone before pairing.",
    )

    is PairingEvent.PairRequested -> when {
        // The link is checked first, so a locked phone with no link gets the scan prompt.
        state.pendingLink == null -> state.copy(notice = "Scan a new pairing code first.")
        !event.phoneUnlocked -> state.copy(notice = "Unlock this phone before pairing.")
        else -> state.copy(
            mode = PairingMode.Pairing,
            notice = "Verifying this phone with the Host.",
        )
    }

    is PairingEvent.PairSucceeded -> PairingState(
        mode = PairingMode.Paired,
        pairedHost = event.host,
        notice = "This phone is paired. No credential was stored.",
    )

    is PairingEvent.PairFailed -> PairingState(
        mode = PairingMode.Failed,
        notice = event.message,
    )

    // Keeps only the paired host and clears both the link and the notice.
    PairingEvent.Dismiss -> PairingState(
        mode = if (state.pairedHost == null) PairingMode.NoLink else PairingMode.Paired,
        pairedHost = state.pairedHost,
    )
}

fun beginPairingAfterPhoneUnlock(state: PairingState): PairingState {
    if (state.mode != PairingMode.ReadyToPair || state.pendingLink == null) return state
    return reducePairingState(state, PairingEvent.PairRequested(phoneUnlocked = true))
}
