package tech.dradavel.adler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PairingStateTest {
    private val link = PairingLink("https://host.pairing-tailnet.example/adler-pair", "t".repeat(32), 0L)
    private val host = PairedHost(link.hostOrigin, "device-0123456789")
    private val ready = PairingState(PairingMode.ReadyToPair, link, notice = "Unlock this phone before pairing.")
    private val paired = PairingState(PairingMode.Paired, pairedHost = host, notice = "Paired")

    @Test
    fun scanningALinkReplacesAnEarlierHost() {
        assertEquals(ready, reducePairingState(paired, PairingEvent.LinkScanned(link)))
    }

    @Test
    fun pairRequestNeedsALinkAndAnUnlockedPhone() {
        assertEquals(
            PairingState(notice = "Scan a new pairing code first."),
            reducePairingState(PairingState(), PairingEvent.PairRequested(phoneUnlocked = true)),
        )
        val locked = ready.copy(notice = "other")
        assertEquals(ready, reducePairingState(locked, PairingEvent.PairRequested(phoneUnlocked = false)))
        assertEquals(
            PairingState(PairingMode.Pairing, link, notice = "Verifying this phone with the Host."),
            reducePairingState(ready, PairingEvent.PairRequested(phoneUnlocked = true)),
        )
    }

    @Test
    fun successAndFailureDropThePendingLink() {
        val pairing = reducePairingState(ready, PairingEvent.PairRequested(phoneUnlocked = true))
        assertEquals(
            PairingState(PairingMode.Paired, pairedHost = host, notice = "This phone is paired. No credential was stored."),
            reducePairingState(pairing, PairingEvent.PairSucceeded(host)),
        )
        assertEquals(
            PairingState(PairingMode.Failed, notice = "No"),
            reducePairingState(pairing, PairingEvent.PairFailed("No")),
        )
    }

    @Test
    fun dismissKeepsOnlyAPairedHost() {
        assertEquals(PairingState(), reducePairingState(ready, PairingEvent.Dismiss))
        assertEquals(
            PairingState(PairingMode.Paired, pairedHost = host),
            reducePairingState(paired.copy(pendingLink = link), PairingEvent.Dismiss),
        )
    }

    @Test
    fun unlockStartsPairingOnlyWhenALinkIsReady() {
        assertEquals(PairingMode.Pairing, beginPairingAfterPhoneUnlock(ready).mode)
        val failedWithLink = PairingState(PairingMode.Failed, link)
        assertSame(failedWithLink, beginPairingAfterPhoneUnlock(failedWithLink))
        val readyWithoutLink = PairingState(PairingMode.ReadyToPair)
        assertSame(readyWithoutLink, beginPairingAfterPhoneUnlock(readyWithoutLink))
    }
}
