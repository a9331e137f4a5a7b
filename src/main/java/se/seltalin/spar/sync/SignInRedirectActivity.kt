/*
 * Receives the OAuth redirect, completes sign-in off the main thread and brings the main screen
 * back. When the intent carries a URI, a coroutine on a shared IO scope asks idAuth to finish with
 * it, passing a callback that calls the repository's forgetUploads. The activity then reopens
 * MainActivity and finishes without waiting for that coroutine.
 */
package se.seltalin.spar.sync

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import se.seltalin.spar.MainActivity
import se.seltalin.spar.container

/**
 * The OAuth return. The redirect URI is handed to this activity, which passes
 * it to [IdAuth], brings the app back to the front and finishes.
 */
class SignInRedirectActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Captures the application context rather than the activity, because the coroutine can
        // still be running after finish has destroyed this activity.
        val app = applicationContext
        intent?.data?.let { uri ->
            // The token request is a network call and must not run on the UI
            // thread; the shared scope outlives this activity.
            scope.launch {
                val container = app.container
                val error = container.idAuth.finish(uri) { container.repository.forgetUploads() }
                // A non-null result is recorded as the sign-in error and no upload is scheduled;
                // only a null result schedules UploadJob.
                if (error != null) container.idAuth.recordError(error)
                else UploadJob.schedule(app)
            }
        }

        // Hand back to the app, reusing the existing MainActivity instead of
        // starting a second one.
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_OPEN_FALTKARTA, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed sign-in coroutine from cancelling the scope used by later
         * redirects.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
