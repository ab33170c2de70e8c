/*
 * Checks parsePairingLink against a fixed clock. One link form is accepted, with its host origin
 * normalised and its expiry turned into milliseconds, and every other variant is rejected.
 */
package tech.dradavel.adler

import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Test

class PairingLinkTest {
    /**
     * Now is 1,700,000,000.999 s, so expires 1700000600 lies 599.001 s ahead and is accepted,
     * 1700000601 lies 600.001 s ahead and is rejected, and 1700000000 has already passed.
     */
    private val now = 1_700_000_000_999L
    private val ticket = "abcdefghijklmnopqrstuvwxyz_-0123"
    private val host = "https://host.pairing-tailnet.example"

    private fun link(
        host: String = "${this.host}/adler-pair",
        ticket: String = this.ticket,
        expires: String = "1700000600",
    ) = "adler://pair?v=1&host=${URLEncoder.encode(host, "UTF-8")}&ticket=$ticket&expires=$expires"

    @Test
    fun acceptsALinkAndNormalisesTheHostOrigin() {
        // Upper-case letters and the default port 443 are removed from the origin, and 1700000600
        // s becomes 1_700_000_600_000 ms.
        assertEquals(
            PairingLinkResult.Accepted(
                PairingLink("https://host.pairing-tailnet.example/adler-pair", ticket, 1_700_000_600_000L)
            ),
            parsePairingLink(link(host = "https://HOST.Pairing-Tailnet.example:443/adler-pair"), now),
        )
        val withPort = parsePairingLink(link(host = "$host:8443/adler-pair"), now) as PairingLinkResult.Accepted
        assertEquals("$host:8443/adler-pair", withPort.link.hostOrigin)
    }

    @Test
    fun rejectsLinksThatBreakARule() {
        val rejected = listOf(
            "adler://pair?v=1 &host=x",
            link().replace("adler://pair", "https://pair"),
            link().replace("adler://pair", "adler://pair/open"),
            link() + "#frag",
            link().replace("v=1", "v=2"),
            link() + "&v=1",
            link() + "&extra=1",
            link().replace("&expires=1700000600", ""),
            link(ticket = "short"),
            link() + "&ticket",
            link(expires = "1700000000"),
            link(expires = "1700000601"),
            link(host = "http://host.pairing-tailnet.example/adler-pair"),
            link(host = "$host:8080/adler-pair"),
            link(host = "$host.evil.test/adler-pair"),
            link(host = "$host/other"),
            link(host = "$host/adler-pair?next=1"),
        )
        for (raw in rejected) {
            // The raw link is the assertion message, so a failure names the case that was
            // accepted.
            assertEquals(raw, PairingLinkResult.Rejected, parsePairingLink(raw, now))
        }
    }
}
