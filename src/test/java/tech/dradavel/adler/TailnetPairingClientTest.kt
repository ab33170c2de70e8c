/*
 * Pairs with StandInHost through TailnetPairingClient and checks the response size limit of
 * readBounded.
 */
package tech.dradavel.adler

import java.io.BufferedReader
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TailnetPairingClientTest {
    private val host = StandInHost().also { Security.addProvider(StandInKeyStore()) }

    private fun scan(raw: String) = (parsePairingLink(raw, System.currentTimeMillis()) as PairingLinkResult.Accepted).link

    @After
    fun stop() = host.close()

    @Test
    fun pairsWithTheHostOnceATicket() {
        val link = scan(host.issueLink())
        val result = TailnetPairingClient().pair(link)
        assertEquals(PairingAttemptResult.Succeeded(PairedHost(host.origin, host.deviceIds.single())), result)
        // StandInHost removes a ticket when it is claimed, so the second attempt gets 403 and the
        // client returns its fixed failure message.
        val reused = TailnetPairingClient().pair(link)
        assertEquals(PairingAttemptResult.Failed("The code expired or the private Host is unavailable. Scan a fresh code."), reused)
    }

    @Test
    fun responsesAreBoundedToEightKilobytes() {
        // 8192 characters are read in full while 8193 throw, so the limit is inclusive.
        assertEquals(8192, BufferedReader("x".repeat(8192).reader()).readBounded().length)
        assertThrows(PairingHttpException::class.java) { BufferedReader("x".repeat(8193).reader()).readBounded() }
    }
}
