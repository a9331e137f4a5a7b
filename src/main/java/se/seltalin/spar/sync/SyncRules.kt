/*
 * Holds the client side of the sync contract as constants and pure functions. Sign-in starts with
 * randomToken making a verifier, whose SHA-256 hash becomes the challenge inside authorizeUrl,
 * built by form with percent-encoding; the same verifier must be kept for the later token request.
 * Each HTTP status is mapped to an Outcome, and fresh decides whether a stored expiry is still
 * usable.
 */
package se.seltalin.spar.sync

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * The sync contract with the server: OAuth endpoints and parameters for a
 * public client using PKCE, track URLs, and how HTTP responses are judged.
 */
object SyncRules {

    const val CLIENT_ID = "YOUR_CLIENT_ID"
    const val REDIRECT_URI = "se.seltalin.spar:/oauth2redirect"

    const val AUTHORIZE = "https://id.trackvendor.example/authorize"
    const val TOKEN = "https://id.trackvendor.example/oauth/token"
    const val REVOKE = "https://id.trackvendor.example/revoke"

    /**
     * Space-separated scope list; form writes each space as %20, never as a plus sign.
     */
    const val SCOPE = "openid email profile offline_access spar:upload faltkarta:sync"

    const val SITE = "https://spar.trackvendor.example/"

    /**
     * trackUrl appends the id and .gpx directly, so this base must keep its trailing slash.
     */
    const val TRACKS = "https://spar.trackvendor.example/api/tracks/"

    const val LATEST = "https://spar.trackvendor.example/latest.json"

    /** Refresh this many milliseconds before expiry rather than at it, so a
     *  request that starts now does not arrive with a token that died in
     *  transit. */
    const val EXPIRY_MARGIN_MS = 60_000L

    /**
     * One shared URL-safe encoder without padding, used for both verifier and challenge so neither
     * contains a plus, slash or equals sign.
     */
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** 32 random bytes, base64url without padding: 43 characters, the
     *  shortest PKCE verifier allowed. */
    fun randomToken(random: SecureRandom = SecureRandom()): String =
        ByteArray(32).also(random::nextBytes).let(b64::encodeToString)

    /** RFC 7636: `code_challenge = BASE64URL(SHA-256(code_verifier))`. */
    fun challenge(verifier: String): String =
        b64.encodeToString(
            MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII)),
        )

    /** The authorization request, with an S256 code challenge. */
    fun authorizeUrl(verifier: String, state: String): String = AUTHORIZE +
        "?" +
        form(
            "response_type" to "code",
            "client_id" to CLIENT_ID,
            "redirect_uri" to REDIRECT_URI,
            "scope" to SCOPE,
            "state" to state,
            "code_challenge" to challenge(verifier),
            "code_challenge_method" to "S256",
        )

    /**
     * Encodes each key and value and joins them with an ampersand in argument order, so the pair
     * "a b" to "x&y" gives a%20b=x%26y.
     */
    fun form(vararg pairs: Pair<String, String>): String = pairs.joinToString("&") { (k, v) ->
        "${k.enc()}=${v.enc()}"
    }

    // URLEncoder writes a space as `+`; percent-encode it instead.
    private fun String.enc(): String = URLEncoder.encode(this, Charsets.UTF_8).replace("+", "%20")

    /**
     * For trackId 42 this gives TRACKS followed by 42.gpx.
     */
    fun trackUrl(trackId: Long): String = TRACKS + "$trackId.gpx"

    /** What one response means for what is in front of us. */
    enum class Outcome {
        /** Uploaded, or a delete that worked. */
        DONE,

        /** The token that was sent was not accepted, so this means "start
         *  over", never "try again". */
        UNAUTHORIZED,

        /** 408, 429 and 5xx: worth trying again later. */
        LATER,

        /** Every other 4xx: sending the same request again changes nothing. */
        REFUSED,
    }

    /** Any 2xx is success. */
    fun outcome(code: Int, delete: Boolean = false): Outcome = when {
        // Checks run top to bottom, so any 2xx is DONE first, and for a delete 404 and 410 are
        // caught before the general 4xx rule.
        code in 200..299 -> Outcome.DONE
        // For a delete, 404 and 410 mean the server no longer knows the
        // track, which is what was asked.
        delete && (code == 404 || code == 410) -> Outcome.DONE
        code == 401 -> Outcome.UNAUTHORIZED
        // Examples: 503 and 429 give LATER, 403 gives REFUSED, and a 404 on an upload or any 1xx
        // or 3xx also lands on REFUSED.
        code == 408 || code == 429 || code >= 500 -> Outcome.LATER
        else -> Outcome.REFUSED
    }

    /** The name to show for the account: the name, else the e-mail address,
     *  else a generic label. */
    fun displayName(name: String?, email: String?): String =
        name?.takeIf(String::isNotBlank) ?: email?.takeIf(String::isNotBlank) ?: "your account"

    /** A token within [EXPIRY_MARGIN_MS] of expiry counts as expired. */
    fun fresh(expiresAt: Long, now: Long): Boolean = now + EXPIRY_MARGIN_MS < expiresAt
}
