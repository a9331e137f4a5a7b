/*
 * What the sync tests share: the user at the stand-in sign-in service, the browser's part of a
 * sign-in, a recorded track, and waiting for work the app does on its own threads.
 */
package se.seltalin.spar.sync

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.seltalin.spar.TestSetup
import se.seltalin.spar.container
import se.seltalin.spar.data.Point
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.stubs.SignInServer
import se.seltalin.spar.stubs.StandIns

object SyncKit {
    val anna = SignInServer.Account("u-anna", "Anna Lind", "anna@example.se")

    /** Waits up to 20 s for [done], letting the main looper run meanwhile. */
    fun await(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > until) fail("timed out: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The browser's part: takes the last https page the app opened, asks the stand-in for it and
     * returns where it redirects.
     */
    fun browse(): Uri {
        val opened = generateSequence { shadowOf(TestSetup.app).nextStartedActivity }.last { it.data?.scheme == "https" }
        val connection = URL(opened.data.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return Uri.parse(connection.getHeaderField("Location"))
    }

    /** Hands [redirect] to the activity the manifest names for it, as the browser does. */
    fun redirect(redirect: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(SignInRedirectActivity::class.java.name, TestSetup.app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        Robolectric.buildActivity(SignInRedirectActivity::class.java, intent).setup()
    }

    /** The upload job JobScheduler holds, if any. */
    fun pendingUpload() = TestSetup.app.getSystemService(JobScheduler::class.java).allPendingJobs
        .singleOrNull { it.service.className == UploadJob::class.java.name }

    /** Signs [anna] in through the app's own sign-in, up to the upload it queues. */
    fun signIn() {
        StandIns.signIn.user = anna
        val auth = TestSetup.app.container.idAuth
        auth.start(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
        redirect(browse())
        await("signed in, upload queued") { pendingUpload() != null }
    }

    /**
     * Starts the upload job the JobScheduler holds, as the platform does, and waits for it to
     * finish; returns whether it asked to run again later.
     */
    fun runScheduledJob(): Boolean {
        val job = pendingUpload()!!
        val service = Robolectric.buildService(UploadJob::class.java).create().get()
        val params = JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null)
        assertTrue(service.onStartJob(params))
        await("job finished") { shadowOf(service).isJobFinished }
        return shadowOf(service).isRescheduleNeeded
    }

    /** A stopped recording on a new track [name] with [points] fixes; returns the track id. */
    fun recordTrack(name: String, points: Int, lat: Double = 59.3, lon: Double = 18.0): Long = runBlocking {
        val repository = TestSetup.app.container.repository
        val track = repository.createTrack(name, 1_000L)
        val session = repository.startSession(track, 1_000L, null)
        repeat(points) {
            val t = 2_000L + it * 1_000L
            repository.insertPoint(Point(sessionId = session, t = t, receivedAt = t, lat = lat + it * 1e-4, lon = lon, accuracy = 5f, provider = "gps"))
        }
        repository.endSession(session, StopReason.USER, 2_000L + points * 1_000L)
        track
    }
}
