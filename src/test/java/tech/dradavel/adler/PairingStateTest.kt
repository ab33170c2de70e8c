/*
 * Checks reducePairingState and beginPairingAfterPhoneUnlock as pure functions on state values,
 * starting from a Paired state that has just scanned a link.
 */
package tech.dradavel.adler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PairingStateTest {
    private val link = PairingLink("https://host.pairing-tailnet.example/adler-pair", "t".repeat(32), 0L)
    private val host = PairedHost(link.hostOrigin, "device-0123456789")
    private val paired = PairingState(PairingMode.Paired, pairedHost = host, notice = "Paired")
    private val ready = reducePairingState(paired, PairingEvent.LinkScanned(link))

    @Test
    fun pairingNeedsALinkAndAnUnlockedPhone() {
        assertEquals(PairingState(PairingMode.ReadyToPair, link, notice = "Unlock this phone before pairing."), ready)
        val noLink = reducePairingState(paired, PairingEvent.PairRequested(phoneUnlocked = true))
        assertEquals(paired.copy(notice = "Scan a new pairing code first."), noLink)
        // A locked request on a ready state with no notice gives back ready itself, with the
        // unlock notice restored.
        assertEquals(ready, reducePairingState(ready.copy(notice = null), PairingEvent.PairRequested(false)))
        val pairing = reducePairingState(ready, PairingEvent.PairRequested(phoneUnlocked = true))
        // The positional argument of copy is the mode; the pending link is kept while Pairing.
        assertEquals(ready.copy(PairingMode.Pairing, notice = "Verifying this phone with the Host."), pairing)
        // The failed state equals one built from only the message, so the pending link is dropped.
        assertEquals(PairingState(PairingMode.Failed, notice = "No"), reducePairingState(pairing, PairingEvent.PairFailed("No")))
    }

    @Test
    fun dismissKeepsOnlyAPairedHost() {
        assertEquals(PairingState(), reducePairingState(ready, PairingEvent.Dismiss))
        assertEquals(PairingState(PairingMode.Paired, pairedHost = host), reducePairingState(paired, PairingEvent.Dismiss))
    }

    @Test
    fun unlockStartsPairingOnlyWhenALinkIsReady() {
        assertEquals(PairingMode.Pairing, beginPairingAfterPhoneUnlock(ready).mode)
        val failed = PairingState(PairingMode.Failed, link)
        // assertSame shows that when pairing does not start, the very same instance is returned
        // rather than a copy.
        assertSame(failed, beginPairingAfterPhoneUnlock(failed))
        val noLink = PairingState(PairingMode.ReadyToPair)
        assertSame(noLink, beginPairingAfterPhoneUnlock(noLink))
    }
}
