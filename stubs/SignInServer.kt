/*
 * Stand-in for the OpenID Connect sign-in service at id.trackvendor.example (SyncRules.AUTHORIZE,
 * TOKEN, REVOKE), served by StandIns. /authorize signs in [SignInServer.user], the person at the
 * browser, and redirects to the app with a code (error=access_denied when nobody signs in);
 * /oauth/token exchanges that code once, checking the PKCE verifier against the challenge, and
 * refreshes; /revoke ends a session. Errors come back as {error, error_description}. Used by tests,
 * which play the browser: they fetch the authorize URL the app opened and hand its redirect to
 * SignInRedirectActivity. TrackServer asks it whose an access token is.
 */
package se.seltalin.spar.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import se.seltalin.spar.sync.SyncRules

/** The sign-in service: codes, sessions (by refresh token) and access tokens, in memory. */
class SignInServer {
    data class Account(val sub: String, val name: String, val email: String)

    /** Who signs in at the browser; null when they cancel. */
    @Volatile var user: Account? = null

    /** One authorization: who, for which client and redirect, under which PKCE challenge. */
    private class Grant(val account: Account, val clientId: String, val redirectUri: String, val challenge: String)

    /** The app as the service has it registered: its client id and redirect. */
    private val clients = mapOf(SyncRules.CLIENT_ID to SyncRules.REDIRECT_URI)
    private val codes = ConcurrentHashMap<String, Grant>()
    private val sessions = ConcurrentHashMap<String, Grant>()
    private val access = ConcurrentHashMap<String, String>()

    fun reset() {
        user = null
        codes.clear(); sessions.clear(); access.clear()
    }

    /** The account a live access token was issued to, or null. */
    fun subOf(accessToken: String): String? = access[accessToken]?.let { sessions[it]?.account?.sub }

    /** Sessions (refresh tokens) [sub] has open. */
    fun sessionsOf(sub: String): Int = sessions.values.count { it.account.sub == sub }

    /** Every access token issued so far stops working, as after a key rotation; sessions stay. */
    fun rotateKeys() = access.clear()

    /** Ends every session of [sub], as removing the app's access on the account page does. */
    fun endSessions(sub: String) {
        sessions.values.removeIf { it.account.sub == sub }
        access.values.removeIf { !sessions.containsKey(it) }
    }

    fun handle(exchange: HttpExchange) {
        val form = if (exchange.requestMethod == "POST") params(exchange.requestBody.readBytes().decodeToString()) else emptyMap()
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /authorize" -> authorize(exchange, params(exchange.requestURI.rawQuery))
            "POST /oauth/token" -> token(form).let { (status, json) -> exchange.reply(status, json.toString()) }
            "POST /revoke" -> {
                // RFC 7009: an unknown token is no error.
                val token = form["token"].orEmpty()
                sessions.remove(token)
                access.values.removeIf { it == token }
                access.remove(token)
                exchange.reply(200)
            }
            else -> exchange.reply(404, "", "text/plain")
        }
    }

    private fun authorize(exchange: HttpExchange, query: Map<String, String>) {
        val client = query["client_id"].orEmpty()
        val redirect = query["redirect_uri"]
        // An unknown client or redirect is told to the browser, never redirected to.
        if (redirect == null || clients[client] != redirect) return exchange.reply(400, "unknown client or redirect_uri", "text/plain")
        val account = user
        val challenge = query["code_challenge"].orEmpty()
        val answer = when {
            query["response_type"] != "code" -> "error=unsupported_response_type"
            query["code_challenge_method"] != "S256" || challenge.isEmpty() -> "error=invalid_request"
            account == null -> "error=access_denied"
            else -> "code=" + randomToken().also { codes[it] = Grant(account, client, redirect, challenge) }
        }
        val state = query["state"]?.let { "&state=" + URLEncoder.encode(it, Charsets.UTF_8) }.orEmpty()
        exchange.reply(302, "", "text/plain", "Location" to "$redirect?$answer$state")
    }

    private fun token(form: Map<String, String>): Pair<Int, JSONObject> {
        val client = form["client_id"]
        return when (form["grant_type"]) {
            "authorization_code" -> {
                // A code works once, whatever the outcome.
                val grant = codes.remove(form["code"].orEmpty())
                    ?: return error("invalid_grant", "unknown or used authorization code")
                when {
                    grant.clientId != client || grant.redirectUri != form["redirect_uri"] ->
                        error("invalid_grant", "code issued to another client or redirect_uri")
                    s256(form["code_verifier"].orEmpty()) != grant.challenge ->
                        error("invalid_grant", "code_verifier does not match the code_challenge")
                    else -> {
                        val refresh = randomToken().also { sessions[it] = grant }
                        200 to tokens(grant, refresh)
                            .put("refresh_token", refresh)
                            .put("id_token", idToken(grant))
                    }
                }
            }
            "refresh_token" -> {
                val refresh = form["refresh_token"].orEmpty()
                val grant = sessions[refresh]?.takeIf { it.clientId == client }
                    ?: return error("invalid_grant", "refresh token revoked or unknown")
                200 to tokens(grant, refresh)
            }
            else -> error("unsupported_grant_type", "grant_type ${form["grant_type"]} is not supported")
        }
    }

    /** A new access token of the session [refresh]. */
    private fun tokens(grant: Grant, refresh: String): JSONObject = JSONObject()
        .put("access_token", randomToken().also { access[it] = refresh })
        .put("token_type", "Bearer")
        .put("expires_in", LIFETIME_S)

    /** An unsigned JWT ("alg":"none") with the account's claims. */
    private fun idToken(grant: Grant): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://id.trackvendor.example").put("aud", grant.clientId)
            .put("sub", grant.account.sub).put("name", grant.account.name).put("email", grant.account.email)
            .put("iat", now).put("exp", now + LIFETIME_S)
        return listOf(JSONObject().put("alg", "none").put("typ", "JWT"), claims)
            .joinToString(".", postfix = ".") { b64.encodeToString(it.toString().toByteArray()) }
    }

    private fun error(code: String, description: String) =
        400 to JSONObject().put("error", code).put("error_description", description)

    private fun s256(verifier: String) =
        b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private companion object {
        const val LIFETIME_S = 3600L
        val b64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    }
}
