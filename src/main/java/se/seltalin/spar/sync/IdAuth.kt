/*
 * Keeps an OpenID Connect sign-in session in the private "sync" shared preferences and publishes a
 * derived State flow for the UI. start stores a fresh PKCE verifier and state and opens the
 * authorize URL in a Custom Tab. finish consumes those values, exchanges the returned code for
 * tokens and records the account's claims. finish, accessToken and signOut all run under one
 * Mutex, so token reads and writes never interleave. The class also persists sync status, queued
 * track deletions and an ETag, and drops the last two when a different account signs in.
 * The file-private TAG is the log tag of sync code.
 */
package se.seltalin.spar.sync

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

private const val TAG = "Spar.Sync"

/**
 * Sign-in via OpenID Connect authorization-code + PKCE.
 *
 * Every mutation of [prefs] re-derives [state], so the two never disagree.
 */
class IdAuth(private val context: Context) {

    /**
     * Holds tokens, PKCE values, claims, sync status and queued deletions. Token writes use
     * commit, so the values are on disk before the next step reads them.
     */
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
    /**
     * Serialises finish, accessToken and signOut, so a refresh never reads the token keys while a
     * sign-in or sign-out is rewriting them.
     */
    private val lock = Mutex()

    data class State(val account: String?, val needsSignIn: Boolean, val lastOkAt: Long?, val lastError: String?)
    /**
     * The initial value is read synchronously from prefs at construction.
     */
    private val _state = MutableStateFlow(read())
    val state = _state.asStateFlow()

    /**
     * account is non-null only while a refresh token is stored; displayName builds it from name
     * and email, either of which may be null. A stored last_ok_at of 0 maps to null.
     */
    private fun read() = State(
        account = prefs.getString(K_REFRESH, null)?.let {
            SyncRules.displayName(prefs.getString(K_NAME, null), prefs.getString(K_EMAIL, null))
        },
        needsSignIn = prefs.getBoolean(K_NEEDS_SIGN_IN, false),
        lastOkAt = prefs.getLong(K_LAST_OK, 0L).takeIf { it > 0L },
        lastError = prefs.getString(K_LAST_ERROR, null),
    )

    private fun changed() { _state.value = read() }

    /**
     * Checks only that a refresh token exists, not whether the access token is fresh or the scope
     * matches.
     */
    val signedIn: Boolean get() = prefs.getString(K_REFRESH, null) != null

    /**
     * Each call overwrites any pending verifier and state, so only the most recently launched
     * Custom Tab can be finished.
     */
    fun start(context: Context) {
        val verifier = SyncRules.randomToken()
        val state = SyncRules.randomToken()
        // Written synchronously because finish reads these values back from storage after the
        // browser returns.
        prefs.edit().putString(K_VERIFIER, verifier).putString(K_STATE, state).commit()
        val uri = Uri.parse(SyncRules.authorizeUrl(verifier, state))
        CustomTabsIntent.Builder().build().launchUrl(context, uri)
    }

    /**
     * Finishes a sign-in. Returns a human message on failure, null on success — callers show it.
     */
    suspend fun finish(redirect: Uri, onAccountChanged: suspend () -> Unit): String? = lock.withLock {
        // The pair is read and then removed before any check, so each pair is single-use and a
        // repeated redirect fails the match below.
        val verifier = prefs.getString(K_VERIFIER, null)
        val state = prefs.getString(K_STATE, null)
        prefs.edit().remove(K_VERIFIER).remove(K_STATE).commit()
        val error = redirect.getQueryParameter("error")
        if (error != null) return "Sign-in was not completed ($error)"
        val code = redirect.getQueryParameter("code") ?: return "Sign-in returned no code"
        // A redirect without a state parameter gives null, which never equals a stored state.
        if (verifier == null || state == null || redirect.getQueryParameter("state") != state)
            return "Sign-in did not match; try again"

        val (status, text) = try {
            post(SyncRules.TOKEN, SyncRules.form(
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to SyncRules.REDIRECT_URI,
                "client_id" to SyncRules.CLIENT_ID,
                "code_verifier" to verifier,
            ))
        } catch (_: IOException) { return "No connection to id.trackvendor.example" }
        if (status != 200) {
            Log.w(TAG, "code exchange: $status $text")
            // Example: a 400 with body {"error_description":"code expired"} gives "Sign-in failed:
            // code expired". A non-JSON body or an empty description gives "Sign-in failed (400)".
            val detail = runCatching { JSONObject(text).optString("error_description") }
                .getOrNull()?.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: " ($status)"
            return "Sign-in failed$detail"
        }

        // getString throws JSONException if refresh_token or access_token is missing, and that
        // exception leaves finish unhandled.
        val response = JSONObject(text)
        // `sub` is decoded from the ID token.
        val idToken = response.optString("id_token").takeIf { it.isNotEmpty() }
        // A missing or undecodable ID token yields empty claims, so name, email and sub are stored
        // as null.
        val claims = idToken?.let(::claims) ?: JSONObject()
        val sub = claims.optString("sub").takeIf { it.isNotEmpty() }
        // Read before the edit below overwrites it.
        val previous = prefs.getString(K_LAST_SUB, null)
        prefs.edit()
            .putString(K_REFRESH, response.getString("refresh_token"))
            .putString(K_ACCESS, response.getString("access_token"))
            .putLong(K_ACCESS_EXP, System.currentTimeMillis() +
                1000L * response.optLong("expires_in", 900L))
            .putString(K_NAME, claims.optString("name").takeIf { it.isNotEmpty() })
            .putString(K_EMAIL, claims.optString("email").takeIf { it.isNotEmpty() })
            .putString(K_LAST_SUB, sub)
            .putString(K_SCOPE, SyncRules.SCOPE)
            .putBoolean(K_NEEDS_SIGN_IN, false).remove(K_LAST_ERROR).commit()
        // A different account signed in: drop the previous account's queued deletions and etag.
        if (previous != null && previous != sub) {
            // This also runs when a previous account existed and the new sub is null.
            // onAccountChanged is called after the new tokens are committed and while the lock is
            // still held.
            prefs.edit().remove(K_DELETES).remove(K_TRAKTER_ETAG).commit()
            onAccountChanged()
        }
        // Called once after all writes, so collectors see only the final state.
        changed()
        Log.i(TAG, "signed in")
        null
    }

    class SignInNeeded : Exception("sign in again")

    /**
     * A valid access token, refreshing if needed.
     */
    @Throws(IOException::class, JSONException::class, SignInNeeded::class)
    suspend fun accessToken(forceRefresh: Boolean = false): String = lock.withLock {
        /**
         * Without a refresh token this fails without any network call.
         */
        val refresh = prefs.getString(K_REFRESH, null) ?: throw SignInNeeded()
        // A session stored with a different scope must sign in again.
        if (prefs.getString(K_SCOPE, null) != SyncRules.SCOPE) {
            Log.w(TAG, "signed in with an older scope")
            clearTokens(needsSignIn = true)
            throw SignInNeeded()
        }
        /**
         * The cached token is returned unless a refresh is forced or SyncRules.fresh rejects the
         * stored expiry. A missing expiry reads as 0.
         */
        val cached = prefs.getString(K_ACCESS, null)
        if (!forceRefresh && cached != null &&
            SyncRules.fresh(prefs.getLong(K_ACCESS_EXP, 0L), System.currentTimeMillis())) return cached

        val (code, text) = post(SyncRules.TOKEN, SyncRules.form(
            "grant_type" to "refresh_token",
            "refresh_token" to refresh,
            "client_id" to SyncRules.CLIENT_ID,
        ))
        /**
         * 400 or 401 means the refresh token was refused, so tokens are cleared with needsSignIn
         * set. Any other non-200 code throws IOException and leaves the stored tokens in place.
         */
        when (code) {
            400, 401 -> { Log.w(TAG, "refresh refused: $code $text"); clearTokens(true); throw SignInNeeded() }
            200 -> Unit
            else -> throw IOException("token endpoint $code")
        }
        /**
         * A body without access_token throws here, before anything is stored.
         */
        val response = JSONObject(text)
        val access = response.getString("access_token")
        // Keep the old refresh token if the response carries no new one.
        prefs.edit()
            .putString(K_REFRESH, response.optString("refresh_token").takeIf { it.isNotEmpty() } ?: refresh)
            .putString(K_ACCESS, access)
            .putLong(K_ACCESS_EXP, System.currentTimeMillis() + 1000L * response.optLong("expires_in", 900L))
            .commit()
        /**
         * changed() is not needed here: the refresh key stays non-null, so the derived State is
         * unchanged.
         */
        access
    }

    /** Best effort: a failed revoke is only logged, the tokens are cleared regardless. */
    suspend fun signOut() = lock.withLock {
        // Revoke is attempted only when a refresh token is stored.
        prefs.getString(K_REFRESH, null)?.let { refresh ->
            try {
                post(SyncRules.REVOKE, SyncRules.form(
                    "token" to refresh, "token_type_hint" to "refresh_token", "client_id" to SyncRules.CLIENT_ID))
            } catch (e: Throwable) { Log.w(TAG, "revoke failed", e) }
        }
        // needsSignIn false marks a chosen sign-out, unlike a refused session.
        clearTokens(needsSignIn = false)
    }

    /**
     * Leaves name, email, last_sub and scope in place, so the next sign-in compares its sub
     * against the account that signed out.
     */
    private fun clearTokens(needsSignIn: Boolean) {
        prefs.edit().remove(K_REFRESH).remove(K_ACCESS).remove(K_ACCESS_EXP)
            .putBoolean(K_NEEDS_SIGN_IN, needsSignIn).commit()
        changed()
    }

    /**
     * apply writes to disk asynchronously, but the in-memory prefs update at once, so read()
     * already sees the new value.
     */
    fun recordOk(at: Long) { prefs.edit().putLong(K_LAST_OK, at).remove(K_LAST_ERROR).apply(); changed() }
    fun recordError(text: String) { prefs.edit().putString(K_LAST_ERROR, text).apply(); changed() }

    // --- queued deletions --------------------------------------------------------------------

    fun getPendingDeletes(): Set<Long> = prefs.getStringSet(K_DELETES, emptySet())!!
        .mapNotNullTo(mutableSetOf()) { it.toLongOrNull() }

    /** Does nothing if no account has signed in yet. */
    fun addPendingDelete(trackId: Long) {
        // Before any sign-in there is no last_sub, so deletions are not queued.
        if (prefs.getString(K_LAST_SUB, null) == null) return
        // Ids are stored as strings. Adding an id that is already queued leaves the set unchanged.
        prefs.edit().putStringSet(K_DELETES, (getPendingDeletes() + trackId).map { it.toString() }.toSet()).commit()
    }

    fun removePendingDelete(trackId: Long) {
        // Removing an id that is not queued rewrites the same set.
        prefs.edit().putStringSet(K_DELETES, (getPendingDeletes() - trackId).map { it.toString() }.toSet()).commit()
    }

    /**
     * Cleared by finish when a different account signs in.
     */
    var trakterEtag: String?
        get() = prefs.getString(K_TRAKTER_ETAG, null)
        set(value) = prefs.edit().putString(K_TRAKTER_ETAG, value).apply()

    companion object {
        private const val K_SCOPE = "scope"
        private const val K_REFRESH = "refresh_token"
        private const val K_ACCESS = "access_token"
        private const val K_ACCESS_EXP = "access_expires_at"
        private const val K_LAST_SUB = "last_sub"
        private const val K_NEEDS_SIGN_IN = "needs_sign_in"
        private const val K_LAST_OK = "last_ok_at"
        private const val K_LAST_ERROR = "last_error"
        private const val K_NAME = "name"
        private const val K_EMAIL = "email"
        private const val K_VERIFIER = "pkce_verifier"
        private const val K_STATE = "pkce_state"
        private const val K_DELETES = "pending_deletes"
        private const val K_TRAKTER_ETAG = "trakter_etag"

        /** The middle segment of a JWT, decoded without verifying the signature. */
        private fun claims(jwt: String): JSONObject? = try {
            // A token with fewer than two dot-separated segments throws here. Like invalid
            // base64url or JSON, that yields null. The URL decoder accepts the unpadded form.
            val body = jwt.split(".")[1]
            JSONObject(String(Base64.getUrlDecoder().decode(body), Charsets.UTF_8))
        } catch (_: Throwable) { null }

        // Form POST on the IO dispatcher; returns the status code and the response body.
        suspend fun post(url: String, form: String): Pair<Int, String> = withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                // Timeouts surface as SocketTimeoutException, an IOException, which finish catches
                // and accessToken propagates.
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.setRequestProperty("Accept", "application/json")
                connection.outputStream.use { it.write(form.toByteArray()) }
                val code = connection.responseCode
                // For status 400 and above the body is on errorStream, which can be null. orEmpty
                // turns that into "", so callers always receive a text.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                code to text
            } finally {
                // Runs on success and on exceptions alike, releasing the connection.
                connection.disconnect()
            }
        }
    }
}
