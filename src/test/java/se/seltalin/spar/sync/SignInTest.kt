/*
 * Sign-in from the account screen against the stand-in sign-in service, the browser played by the
 * test, and the ways a sign-in goes wrong as the screen tells them.
 */
package se.seltalin.spar.sync

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import se.seltalin.spar.MainActivity
import se.seltalin.spar.TestSetup
import se.seltalin.spar.container
import se.seltalin.spar.stubs.StandIns
import se.seltalin.spar.sync.SyncKit.anna
import se.seltalin.spar.sync.SyncKit.await
import se.seltalin.spar.sync.SyncKit.browse
import se.seltalin.spar.sync.SyncKit.pendingUpload
import se.seltalin.spar.sync.SyncKit.redirect

@RunWith(AndroidJUnit4::class)
class SignInTest {
    /**
     * An empty rule hosts no content of its own; it finds the nodes of whichever activity the
     * scenario has launched.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun start() { StandIns.start(); TestSetup.completeSetup() }
    @After fun stop() = StandIns.stop()

    /**
     * Opens MainActivity with EXTRA_OPEN_FALTKARTA set to true and returns the scenario only once
     * "Sign in" is on screen.
     */
    private fun accountScreen() = ActivityScenario.launch<MainActivity>(
        Intent(TestSetup.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_FALTKARTA, true))
        .also { shows("Sign in") } // Nothing shows until the open session has loaded.

    /**
     * Polls for up to 20 s for any node whose text contains text. The test fails if none appears
     * in time, so a bare call also works as an assertion.
     */
    private fun shows(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun signInFromTheAccountScreenThenSignOut() = accountScreen().use {
        StandIns.signIn.user = anna
        compose.onNodeWithText("Sign in").performClick()
        // browse reads the https page that the click opened. redirect then hands the service's
        // answer to SignInRedirectActivity, as a browser returning to the app would.
        redirect(browse())
        shows("Signed in as Anna Lind")
        assertEquals(1, StandIns.signIn.sessionsOf(anna.sub))
        // Completing a sign-in queues an upload job. await keeps the main looper running until
        // that job is pending.
        await("upload queued") { pendingUpload() != null }

        compose.onNodeWithText("Sign out").performClick()
        shows("Not signed in")
        // Signing out ends the session at the service as well as locally, so the count falls from
        // 1 back to 0.
        assertEquals(0, StandIns.signIn.sessionsOf(anna.sub))
        assertFalse(TestSetup.app.container.idAuth.signedIn)
    }

    @Test
    fun aSignInThatGoesWrongIsToldOnTheAccountScreen() = accountScreen().use {
        // Nobody signs in at the browser: the service sends error=access_denied back.
        compose.onNodeWithText("Sign in").performClick()
        redirect(browse())
        shows("Sign-in was not completed (access_denied)")

        // From here on anna is set, so the service would issue a code. Each failure comes only
        // from what the test changes in the redirect.
        StandIns.signIn.user = anna
        compose.onNodeWithText("Sign in").performClick()
        // Only state is replaced; the code stays valid, so the app must reject the mismatch before
        // using the code.
        redirect(browse().with("state", "forged"))
        shows("Sign-in did not match; try again")

        // The right state with a code the service never issued: its error_description is shown.
        compose.onNodeWithText("Sign in").performClick()
        redirect(browse().with("code", "forged"))
        shows("Sign-in failed: unknown or used authorization code")
        // None of the three failed tries leaves a session for anna at the service.
        assertEquals(0, StandIns.signIn.sessionsOf(anna.sub))
    }

    /**
     * Rebuilds the query with every parameter in order and replaces only the value of name. For
     * example, code=abc&state=xyz with ("state", "forged") gives code=abc&state=forged. A name not
     * present changes nothing. A repeated parameter keeps only its first value, once.
     */
    private fun Uri.with(name: String, value: String): Uri = buildUpon().clearQuery().apply {
        queryParameterNames.forEach { appendQueryParameter(it, if (it == name) value else getQueryParameter(it)) }
    }.build()
}
