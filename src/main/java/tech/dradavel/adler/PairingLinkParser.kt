package tech.dradavel.adler

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

private const val TRUSTED_TAILNET_SUFFIX = ".pairing-tailnet.example"

private const val PAIRING_HOST_PATH = "/adler-pair"

private const val MAX_PAIRING_LINK_LIFETIME_SECONDS = 10L * 60L

private val pairingTicketPattern = Regex("[A-Za-z0-9_-]{32,256}")

fun parsePairingLink(
    raw: String,
    nowEpochMillis: Long
): PairingLinkResult {
    val uri = runCatching { URI(raw) }.getOrNull() ?: return PairingLinkResult.Rejected
    if (uri.scheme != "adler" ||
        uri.host != "pair" ||
        uri.userInfo != null ||
        uri.port != -1 ||
        (uri.path != "" && uri.path != "/") ||
        uri.fragment != null
    ) {
        return PairingLinkResult.Rejected
    }
    val query = parseExactQuery(uri.rawQuery) ?: return PairingLinkResult.Rejected
    if (query["v"] != "1") return PairingLinkResult.Rejected
    val ticket = query["ticket"] ?: return PairingLinkResult.Rejected
    if (!pairingTicketPattern.matches(ticket)) return PairingLinkResult.Rejected
    val expiresAtSeconds = query["expires"]?.toLongOrNull() ?: return PairingLinkResult.Rejected
    // For example, now 1,000,500 ms gives nowSeconds 1000, so expires must fall in 1001 through
    // 1600.
    val nowSeconds = nowEpochMillis / 1000L
    if (expiresAtSeconds <= nowSeconds ||
        expiresAtSeconds > nowSeconds + MAX_PAIRING_LINK_LIFETIME_SECONDS
    ) {
        return PairingLinkResult.Rejected
    }
    // query["host"] is present here because parseExactQuery requires all four keys.
    val hostUri = runCatching { URI(query["host"]) }.getOrNull() ?: return PairingLinkResult.Rejected
    if (hostUri.scheme != "https" ||
        hostUri.userInfo != null ||
        hostUri.host == null ||
        hostUri.port !in setOf(-1, 443, 8443) ||
        hostUri.rawQuery != null ||
        hostUri.fragment != null
    ) {
        return PairingLinkResult.Rejected
    }
    val host = hostUri.host.lowercase(Locale.ROOT)
    if (!host.endsWith(TRUSTED_TAILNET_SUFFIX) || hostUri.rawPath != PAIRING_HOST_PATH) {
        return PairingLinkResult.Rejected
    }
    // Port -1 or 443 is left out of the origin, while 8443 is kept as ":8443".
    val portSuffix = if (hostUri.port in setOf(-1, 443)) "" else ":${hostUri.port}"
    return PairingLinkResult.Accepted(
        PairingLink(
            hostOrigin = "https://$host$portSuffix$PAIRING_HOST_PATH",
            ticket = ticket,
            expiresAtEpochMillis = expiresAtSeconds * 1000L
        )
    )
}

// Accepts only the four expected keys, each exactly once.
private fun parseExactQuery(rawQuery: String?): Map<String, String>? {
    if (rawQuery.isNullOrEmpty()) return null
    val parsed = LinkedHashMap<String, String>()
    for (pair in rawQuery.split('&')) {
        val separator = pair.indexOf('=')
        // A separator at or below 0 rejects a pair with no '=' or with an empty key, but an empty
        // value still passes this step.
        if (separator <= 0) return null
        val key = decodeQueryPart(pair.substring(0, separator)) ?: return null
        val value = decodeQueryPart(pair.substring(separator + 1)) ?: return null
        // A non-null result from put means the key was already seen, so a duplicate key rejects
        // the whole query.
        if (key !in setOf("v", "host", "ticket", "expires") || parsed.put(key, value) != null) {
            return null
        }
    }
    // This step rejects a query that leaves out one of the keys.
    return parsed.takeIf { it.keys == setOf("v", "host", "ticket", "expires") }
}

/**
 * URLDecoder turns '+' into a space and throws on a malformed percent escape, which becomes null
 * here.
 */
private fun decodeQueryPart(value: String): String? =
    runCatching { URLDecoder.decode(value, "UTF-8") }.getOrNull()
