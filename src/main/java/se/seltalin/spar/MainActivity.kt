/*
 * Runs the app's single activity, which first gates everything behind setup (permissions, battery,
 * location), then shows one screen per composition, picked from the open session, a pending stop
 * and a route string. Repository flows (open session, track summaries) and container state flows
 * are collected into Compose state. A one-second ticker refreshes the clock, the recording flag
 * and a stall counter. A stop first stores a PreStop snapshot and only then calls
 * RecordingControl.stop, and StopRoute uses that snapshot until the stored session shows an end.
 * GPX export either shares a cache file through a chooser, or saves into a user-picked document
 * tree whose persistable grant is kept in settings.
 *
 * TAG is the log tag that is also written as a literal when a start is refused.
 */
package se.seltalin.spar

import android.Manifest
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.seltalin.spar.auto.AutoStart
import se.seltalin.spar.auto.NightSample
import se.seltalin.spar.data.Session
import se.seltalin.spar.data.TrackSummary
import se.seltalin.spar.export.GpxSaver
import se.seltalin.spar.export.GpxWriter
import se.seltalin.spar.export.SessionStats
import se.seltalin.spar.export.ShareChosenReceiver
import se.seltalin.spar.record.RecordingControl
import se.seltalin.spar.record.RecordingService
import se.seltalin.spar.record.SetupState
import se.seltalin.spar.record.SetupStep
import se.seltalin.spar.record.TrackNames
import se.seltalin.spar.ui.AppTheme
import se.seltalin.spar.ui.FaltkartaScreen
import se.seltalin.spar.ui.LocalNotice
import se.seltalin.spar.ui.MainScreen
import se.seltalin.spar.ui.Notice
import se.seltalin.spar.ui.OnboardingScreen
import se.seltalin.spar.ui.RecordingScreen
import se.seltalin.spar.ui.SaveGpx
import se.seltalin.spar.ui.SettingsActions
import se.seltalin.spar.ui.SettingsScreen
import se.seltalin.spar.ui.SetupActions
import se.seltalin.spar.ui.Stalled
import se.seltalin.spar.ui.StopScreen
import se.seltalin.spar.ui.TrackActions
import se.seltalin.spar.ui.TrackDetailScreen
import se.seltalin.spar.ui.TracksScreen

private const val TAG = "Spar.Main"

/**
 * Shell: onboarding gate first; then recording when a session is open, the
 * stop summary after a stop, else the main screen. Secondary screens
 * (tracks, track, settings, faltkarta) open above it as a route.
 */
class MainActivity : ComponentActivity() {

    /** The open session as loaded; null inside means none is open. */
    internal data class Loaded(val session: Session?)

    /** Snapshot taken right before a stop is finished, so the summary covers the whole stop. */
    internal var preStop: PreStop? = null

    /** Session stats of a track, loaded before its detail screen opens. */
    internal var preloaded: Pair<Long, List<Pair<Session, SessionStats>>>? = null

    /**
     * Values captured at the moment before stopping. StopRoute uses them only when the session id
     * matches, and only as the starting values of its own loads.
     */
    internal class PreStop(
        val session: Session,
        val stats: SessionStats,
        val trackDistanceM: Double,
    )

    /**
     * Registered as a field so the launcher exists before the activity starts. A null tree means
     * the picker was cancelled, and the stored folder then stays as it was.
     */
    private val pickGpxFolder =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
            if (tree == null) return@registerForActivityResult
            // Keep the grant across restarts.
            try {
                // This throws when the provider won't give a persistable grant. The folder is then
                // refused and settings keep the previous folder.
                contentResolver.takePersistableUriPermission(
                    tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            } catch (e: SecurityException) {
                Log.w(TAG, "no persistable grant for $tree", e)
                say("That folder can't be used; pick another", refusal = true)
                return@registerForActivityResult
            }
            // Release the grant of the folder chosen before.
            val previous = container.settings.values.value.gpxFolder
                ?.let { Uri.parse(it) }
                ?.takeIf { it != tree }
            /**
             * The takeIf above leaves previous null when the same tree is picked again, so the
             * grant just taken is never released.
             */
            if (previous != null) {
                // Failures while releasing the old grant are ignored, and the new folder is stored
                // anyway.
                runCatching {
                    contentResolver.releasePersistableUriPermission(
                        previous,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                }
            }
            /**
             * Stores both the URI string and a readable label. saveGpx reads that label for its
             * success message.
             */
            container.settings.setGpxFolder(
                tree.toString(),
                folderName(tree),
            )
            Log.i(TAG, "GPX folder $tree")
        }

    /** Human label of a tree's folder, for naming it back to the user. */
    private fun folderName(tree: Uri): String {
        // DISPLAY_NAME is asked of the tree's root document, built from the tree and its document
        // id.
        val doc = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        // Any exception, a null cursor or an empty cursor falls back to the generic label.
        val folder = runCatching {
            contentResolver.query(doc, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: "the chosen folder"
        // Names the providing app too, unless that is already the folder's name.
        val provider = providerLabel(tree)
        // For example, folder "Downloads" from provider "Files" gives "Downloads in Files". If the
        // provider label is also "Downloads", only "Downloads" is returned.
        return if (provider != null && provider != folder) "$folder in $provider" else folder
    }

    /**
     * The name of the app that provides the tree, looked up by its authority via
     * PackageManager. Null for anything unresolvable.
     */
    private fun providerLabel(tree: Uri): String? = runCatching {
        // A URI with no authority throws at the !!, runCatching turns that into null, and so does
        // an unresolved provider.
        val info = packageManager.resolveContentProvider(tree.authority!!, 0)
            ?: return null
        info.loadLabel(packageManager).toString()
    }.getOrNull()

    /** One ephemeral line shown above whichever screen is in front. */
    internal var notice: Notice? by mutableStateOf(null)

    /**
     * Shows one short ephemeral message; a Toast is the fallback while the
     * activity is not started.
     */
    internal fun say(text: String, refusal: Boolean = false) {
        // The notice is drawn only inside setContent, so before STARTED a Toast carries the text
        // instead.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // A new Notice replaces any earlier one. The timed clear in setContent then works on
            // the new value.
            notice = Notice(text, refusal)
        } else {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Intent extra keys that handle reads when the activity is created or receives a new intent.
     */
    companion object {
        const val EXTRA_STOPPED_SESSION = "stopped_session"
        const val EXTRA_OPEN_SETTINGS = "open_settings"
        const val EXTRA_OPEN_FALTKARTA = "open_faltkarta"
    }

    /**
     * Id of the session whose stop summary is shown. It is set by an intent, by the stop buttons
     * or by the closed-session detection, and cleared by the summary's own actions.
     */
    internal var stoppedSession: Long? by mutableStateOf(null)
    /**
     * One-shot requests. A LaunchedEffect turns each into a route and resets it to false.
     */
    internal var openSettings by mutableStateOf(false)
    internal var openFaltkarta by mutableStateOf(false)

    private fun handle(intent: Intent?) {
        // The -1 default plus takeIf ignores a missing or negative id without clearing a summary
        // that is already shown.
        intent?.getLongExtra(EXTRA_STOPPED_SESSION, -1L)?.takeIf { it >= 0 }?.let {
            stoppedSession = it
        }
        if (intent?.getBooleanExtra(EXTRA_OPEN_SETTINGS, false) == true) openSettings = true
        if (intent?.getBooleanExtra(EXTRA_OPEN_FALTKARTA, false) == true) openFaltkarta = true
    }

    /**
     * A running instance gets later intents here, and they feed the same state as the launching
     * one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Skipped when restoring from saved state, so the launching intent's extras act once and
        // not again on each recreation.
        if (savedInstanceState == null) handle(intent)
        // Also called after auto-start, auto-save and home changes, so it runs whenever its inputs
        // may have moved.
        AutoStart.resync(this)
        val monitor = container.fixMonitor
        val repository = container.repository

        setContent {
            val scope = rememberCoroutineScope()
            // Checked once at first composition and again on every resume, which catches changes
            // the user made in system settings.
            val setupState = remember { mutableStateOf(SetupState.check(this@MainActivity)) }
            var setup by setupState
            LifecycleResumeEffect(Unit) {
                setup = SetupState.check(this@MainActivity)
                Log.i(TAG, "resumed: setup missing ${setup.missing}")
                // Nothing needs undoing on pause.
                PauseOrDisposeResult(this)
            }
            // Takes Any? so it can serve directly as the result callback of any permission
            // launcher. The result itself is ignored, and a fresh check decides.
            val recheck: (Any?) -> Unit = { setup = SetupState.check(this@MainActivity) }

            // True once the system no longer shows the permission dialog.
            fun deniedForGood(permission: String) =
                checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED &&
                    !shouldShowRequestPermissionRationale(permission)

            // Saved across recreation. After each request, these record whether the system will no
            // longer show the dialog for that permission.
            var fineDenied by rememberSaveable { mutableStateOf(false) }
            var notificationsDenied by rememberSaveable { mutableStateOf(false) }

            // Fine and coarse are asked for together. The denied-for-good check afterwards looks
            // only at fine.
            val requestFine = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions(),
            ) {
                recheck(it)
                fineDenied = deniedForGood(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            // Background location is only re-checked. No denied-for-good state is kept for it.
            val requestBackground = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
                recheck,
            )
            val requestNotifications = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) {
                recheck(it)
                notificationsDenied = deniedForGood(Manifest.permission.POST_NOTIFICATIONS)
            }

            // The monitor only starts with the fine permission (a start without it throws).
            val fineGranted = SetupStep.PRECISE_LOCATION in setup.done
            // Keyed on fineGranted, so granting the permission restarts the effect and starts the
            // monitor. The registration is closed on stop or dispose. A SecurityException at start
            // leaves it null.
            LifecycleStartEffect(fineGranted) {
                val registration = if (fineGranted) {
                    try { monitor.start() } catch (_: SecurityException) { null }
                } else {
                    null
                }
                StopOrDisposeResult(this, registration)
            }
            // Latest fix from the monitor, passed to the recording and main screens.
            val fix by monitor.state.collectAsStateWithLifecycle()

            // The Loaded wrapper tells apart "not loaded yet" (null) from "loaded, no open
            // session" (Loaded(null)). The screen choice below shows nothing until it is loaded.
            val loaded by remember { LoadedMapFlow(repository.openSessionFlow()) }
                .collectAsStateWithLifecycle(initialValue = null)
            // Null until the first emission. It holds every track, archived ones included.
            val summaries by remember { repository.trackSummaries() }
                .collectAsStateWithLifecycle(initialValue = null)

            // selectedName is set when a track is created and before its id is known, and
            // selection tries the name first.
            val selectedIdState = rememberSaveable { mutableStateOf<Long?>(null) }
            var selectedId by selectedIdState
            var selectedName by rememberSaveable { mutableStateOf<String?>(null) }
            // Which secondary screen is open above the main one.
            val routeState = rememberSaveable { mutableStateOf<String?>(null) }
            var route by routeState
            // -1 until a track's detail is opened, and it matches no summary.
            val detailIdState = rememberSaveable { mutableStateOf(-1L) }
            var detailId by detailIdState
            // The track whose detail is being loaded, so it opens only once.
            val openingState = remember { mutableStateOf<Long?>(null) }
            var opening by openingState

            // Enabled only while a route is open. Track goes back to tracks, faltkarta goes back
            // to settings, and tracks or settings go back to the main screen.
            BackHandler(route != null) {
                route = when (route) {
                    "track" -> "tracks"
                    "faltkarta" -> "settings"
                    else -> null
                }
            }
            // Resetting the flag lets a later intent with the same extra change the route again.
            LaunchedEffect(openSettings) { applyOpenSettingsRoute(routeState) }
            // Same pattern as settings, for the faltkarta route.
            LaunchedEffect(openFaltkarta) { applyFaltkartaRoute(routeState) }

            // Settings, update, home and idAuth state feed the settings and faltkarta screens.
            val settingsValues by container.settings.values.collectAsStateWithLifecycle()
            val newer by container.updateCheck.newer.collectAsStateWithLifecycle()
            val home by container.autoState.home.collectAsStateWithLifecycle()
            val idAuth by container.idAuth.state.collectAsStateWithLifecycle()

            // Archived tracks are left out of the main screen's list and selection. The tracks and
            // detail screens still get the full summaries.
            val tracks = summaries?.filter { !it.track.archived }
            // The chosen track: by name, else by id while it still exists, else the first.
            val selected = selectedName?.let { name -> tracks?.firstOrNull { it.track.name == name }?.track?.id }
                ?: selectedId?.takeIf { id -> tracks.orEmpty().any { it.track.id == id } }
                ?: tracks?.firstOrNull()?.track?.id

            // Ticker state: the current time, whether RecordingService.current is set, and how
            // many ticks in a row it was not.
            val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
            val nowMs by nowState
            val recordingState = remember { mutableStateOf(RecordingService.current != null) }
            val recording by recordingState
            val stallTicksState = remember { mutableIntStateOf(0) }
            var stallTicks by stallTicksState
            val lifecycle = LocalLifecycleOwner.current.lifecycle
            // repeatOnLifecycle runs the loop only while started and restarts it on each start.
            // For example, once the service goes away, stallTicks reaches 3 after about three
            // seconds, and an open session then counts as stalled.
            LaunchedEffect(Unit) { watchRecordingStatus(lifecycle, nowState, recordingState, stallTicksState) }

            // Shared by setup, recording and main screens to open the system location switch.
            val locationSettings = {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            val appSettings = {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null),
                    ),
                )
            }
            // The first argument maps each setup step to its permission request or system screen.
            // The second opens this app's details page.
            val actions = SetupActions(
                { step: SetupStep ->
                    Log.i(TAG, "setup step $step")
                    when (step) {
                        SetupStep.PRECISE_LOCATION ->
                            requestFine.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        SetupStep.BACKGROUND_LOCATION ->
                            requestBackground.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        SetupStep.NOTIFICATIONS ->
                            requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                        // Asks the system to exempt this package from battery optimisation.
                        SetupStep.BATTERY ->
                            startActivity(
                                Intent(
                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:$packageName"),
                                ),
                            )
                        // IntentCompat builds the screen where the user can lift unused-app
                        // restrictions for this package.
                        SetupStep.UNUSED_APP ->
                            startActivity(
                                IntentCompat.createManageUnusedAppRestrictionsIntent(
                                    this@MainActivity,
                                    packageName,
                                ),
                            )
                        SetupStep.LOCATION_ON -> locationSettings()
                    }
                },
                appSettings,
            )
            val feedback = LocalHapticFeedback.current
            // Setup is checked again inside the coroutine, and nothing starts unless it is
            // complete. stallTicks is reset so a fresh start is not shown as stalled before the
            // service appears; a refused start is told.
            val startOn: (Long) -> Unit = { trackId ->
                scope.launch { startRecording(trackId, feedback, repository, setupState, stallTicksState) }
            }
            // The last session seen open, to show its stop once it closes.
            val lastOpenState = remember { mutableStateOf<Long?>(null) }
            val lastOpen by lastOpenState
            // Steps whose dialog the system will no longer show. Onboarding gets them so it can
            // treat them differently.
            val blocked = buildSet {
                if (fineDenied) add(SetupStep.PRECISE_LOCATION)
                if (notificationsDenied) add(SetupStep.NOTIFICATIONS)
            }
            // showing is the key of the clearing effect. After 5 s the notice is cleared only if
            // it is still that same value, so a newer notice keeps its own timer.
            val showing = notice
            LaunchedEffect(showing) { dismissNoticeAfterDelay(showing) }

            AppTheme {
                CompositionLocalProvider(LocalNotice provides showing) {
                    // current is null until the open session has loaded, and session is null when
                    // none is open.
                    val current = loaded
                    val session = current?.session
                    // Non-null only when loading is done, no session is open and no route covers
                    // the screen. It is then the session last seen open, which has just closed.
                    val pendingStop = if (current != null && session == null && route == null) lastOpen else null
                    // Records the open session in lastOpen. When it closes without an explicit
                    // stop, the effect promotes it to stoppedSession. For example, session 12 open
                    // gives lastOpen 12, and when it closes elsewhere, pendingStop 12 becomes
                    // stoppedSession 12. If stoppedSession is already set, lastOpen is simply
                    // forgotten.
                    LaunchedEffect(current == null, session?.id, route, stoppedSession) {
                        updateLastOpenedSession(current, session, pendingStop, routeState, lastOpenState)
                    }
                    // A new open session restarts the stall count.
                    LaunchedEffect(session?.id) { resetNotRunning(stallTicksState) }
                    // pendingStop shows the summary in the same frame, before the effect above has
                    // copied it into stoppedSession.
                    val stop = stoppedSession ?: pendingStop
                    // An open session whose recording has stopped running for a while.
                    val stalled = session != null && !recording && stallTicks >= 3
                    // Order matters. Nothing shows before loading. A stall with incomplete setup
                    // goes to onboarding even over routes. Then come routes, then a stop of the
                    // still-open session, recording, a stop after close, onboarding, and finally
                    // the main screen.
                    when {
                        current == null -> Unit
                        // Shown when recording stopped running and setup is incomplete, so the
                        // missing step can be fixed.
                        stalled && !setup.complete -> OnboardingScreen(setup, actions, blocked)
                        route == "tracks" -> TracksScreen(
                            summaries,
                            { id ->
                                if (opening == null) {
                                    // Set before launching, so a second tap in the same frame is
                                    // already blocked.
                                    opening = id
                                    // Stats are loaded before the route changes, so the detail
                                    // opens with numbers.
                                    scope.launch {
                                        preloadTrack(this@MainActivity, id, detailIdState, routeState, openingState)
                                    }
                                }
                            },
                            { route = null },
                        )
                        // TrackDetail uses the id stored when the load finished.
                        route == "track" -> TrackDetail(detailId, summaries, nowMs) { route = "tracks" }
                        route == "settings" -> SettingsScreen(
                            settingsValues,
                            setup,
                            home,
                            idAuth,
                            nowMs,
                            SettingsActions(
                                container.settings.fixIntervalSetter(),
                                container.settings.remindersSetter(),
                                container.settings.fusedSetter(),
                                appSettings,
                                { startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS)) },
                                { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                                {
                                    // The current folder is passed as the picker's starting
                                    // location, or null when none is chosen.
                                    pickGpxFolder.launch(settingsValues.gpxFolder?.let { Uri.parse(it) })
                                },
                                { on: Boolean ->
                                    container.settings.setAutoStart(on)
                                    // Auto-start and auto-save changes are followed by a resync.
                                    AutoStart.resync(this@MainActivity)
                                },
                                { on: Boolean ->
                                    container.settings.setAutoSave(on)
                                    AutoStart.resync(this@MainActivity)
                                },
                                autoDryRunSetter(container.settings),
                                { scope.launch { applySetHomeHere() } },
                                { route = "faltkarta" },
                                {
                                    try {
                                        // With no app to handle the link, a refusal notice
                                        // replaces the crash.
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/")))
                                    } catch (_: ActivityNotFoundException) {
                                        say("No browser to open it with", refusal = true)
                                    }
                                },
                                { route = null },
                            ),
                            newer,
                        )
                        route == "faltkarta" -> FaltkartaScreen(
                            idAuth,
                            nowMs,
                            {
                                try {
                                    // Sign-in opens externally, so a missing browser becomes a
                                    // notice.
                                    container.idAuth.start(this@MainActivity)
                                } catch (_: ActivityNotFoundException) {
                                    say("No browser to sign in with", refusal = true)
                                }
                            },
                            { scope.launch { signOutAccount(this@MainActivity) } },
                            { route = "settings" },
                        )
                        // A stop was pressed but the stored session is still open. The summary is
                        // shown instead of the recording screen until the store catches up.
                        stop != null && session != null && stop == session.id ->
                            StopRoute(stop, summaries, startOn)
                        session != null -> {
                            // Empty until summaries load, or if the track is not found.
                            val name = summaries?.firstOrNull { it.track.id == session.trackId }
                                ?.track?.name.orEmpty()
                            val stalledActions = if (stalled) {
                                // Reloaded whenever the session or its point count changes, and
                                // null until then.
                                val lastT by produceState<Long?>(null, session.id, session.pointCount) {
                                    lastTimestamp(this, repository, session)
                                }
                                Stalled(
                                    lastT,
                                    {
                                        // The same setup gate as startOn, here run straight in the
                                        // click handler.
                                        setup = SetupState.check(this@MainActivity)
                                        if (setup.canRecord) {
                                            stallTicks = 0
                                            RecordingControl.resume(this@MainActivity)
                                            feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                                        }
                                    },
                                    {
                                        // stoppedSession is set only after the end returns, which
                                        // moves the screen to the summary.
                                        scope.launch { endStalledRecording(this@MainActivity, session, feedback) }
                                    },
                                )
                            } else {
                                null
                            }
                            RecordingScreen(
                                session,
                                name,
                                nowMs,
                                recording,
                                fix,
                                {
                                    // Read the summary before stopping, so it covers the whole
                                    // stop; the snapshot exists before the quiet stop.
                                    scope.launch { stopAndSaveSession(repository, session, this@MainActivity) }
                                },
                                locationSettings,
                                stalledActions,
                                { route = "tracks" },
                            )
                        }
                        // Summary after the session has closed in the store.
                        stop != null -> StopRoute(stop, summaries, startOn)
                        // Reached only with no open session, no route and no pending stop.
                        !setup.complete -> OnboardingScreen(setup, actions, blocked)
                        else -> MainScreen(
                            fix,
                            tracks,
                            selected,
                            { id ->
                                selectedName = null
                                // Clearing the name lets the chosen id govern the selection.
                                selectedId = id
                            },
                            { name: String ->
                                selectedName = name
                                // The name is set first, so selection follows the new track as
                                // soon as it appears in summaries, even before createTrack returns
                                // its id.
                                scope.launch { createTrackAndSelect(repository, name, selectedIdState) }
                            },
                            TrackNames.default(LocalDate.now(), summaries.orEmpty().map { it.track.name }),
                            summaries.orEmpty().map { it.track.name },
                            { if (selected != null) startOn(selected) },
                            locationSettings,
                            { route = "tracks" },
                            { route = "settings" },
                        )
                    }
                }
            }
        }
    }

    /** The summary after a stop, with the choice to start again on the same track. */
    @Composable
    private fun StopRoute(
        id: Long,
        allTracks: List<TrackSummary>?,
        startOn: (Long) -> Unit,
    ) {
        // Reads the same repository as the shell.
        val repository = container.repository
        // A snapshot from another session is ignored.
        val pre = preStop?.takeIf { it.session.id == id }
        // remember(id) builds a new flow only when the id changes.
        val fresh by remember(id) { repository.sessionFlow(id) }
            .collectAsStateWithLifecycle(initialValue = null)
        // Until the stored session has ended, the snapshot taken before the stop stands in.
        val session = fresh?.takeIf { it.endedAt != null } ?: pre?.session ?: fresh
        // Starts from the snapshot's stats and is recomputed whenever the chosen session object
        // changes, for example when the stored session arrives with its end set.
        val stats by produceState<SessionStats?>(pre?.stats, session) {
            loadSessionStats(session, repository)
        }
        // Null while summaries are loading or the session is unknown.
        val summary = allTracks?.firstOrNull { session != null && it.track.id == session.trackId }
        // Keyed on endedAt too, so the track total is recomputed once the stored session ends.
        val trackDistance by produceState<Double?>(pre?.trackDistanceM, session?.trackId, session?.endedAt) {
            loadTrackDistance(session, this@MainActivity)
        }
        // Done clears stoppedSession. Again, share and save act on the session's track.
        StopScreen(
            session,
            summary?.track?.name.orEmpty(),
            stats,
            summary,
            trackDistance,
            { stoppedSession = null },
            {
                // Does nothing while no session is known.
                if (session != null) {
                    // The track id is read before stoppedSession is cleared. Clearing it lets the
                    // shell leave the summary, and startOn then tries to record again.
                    val trackId = session.trackId
                    stoppedSession = null
                    startOn(trackId)
                }
            },
            {
                // "track" stands as the name when the summary is missing.
                shareStoppedRoute(session, summary)
            },
            saveAction {
                // saveAction gives null, and so no save button, while no folder is chosen.
                saveStoppedRouteGpx(session, summary)
            },
        )
    }

    /** Every session of a track with its stats, computed at one moment. */
    internal suspend fun trackStats(trackId: Long): List<Pair<Session, SessionStats>> {
        // Uses the shell's repository.
        val repository = container.repository
        // One timestamp for all sessions, so their stats are consistent with each other. A track
        // with no sessions gives an empty list and a total of 0.
        val now = System.currentTimeMillis()
        return repository.sessionsOf(trackId).map { it to repository.stats(it, now) }
    }

    /**
     * Shows one track's sessions and stats, with rename, archive, delete, share and save.
     */
    @Composable
    private fun TrackDetail(
        trackId: Long,
        all: List<TrackSummary>?,
        now: Long,
        onBack: () -> Unit,
    ) {
        val repository = container.repository
        val scope = rememberCoroutineScope()
        // Null while summaries load or after the track is gone.
        val summary = all?.firstOrNull { it.track.id == trackId }
        val feedback = LocalHapticFeedback.current
        // Primed from the stats loaded while the detail was opening.
        val primed = preloaded
            ?.takeIf { it.first == trackId }
            ?.second
        // remember(trackId) keeps one flow per track. The primed sessions show until the first
        // emission.
        val sessionsState = remember(trackId) { repository.sessionsFlow(trackId) }
            .collectAsStateWithLifecycle(initialValue = primed?.map { it.first })
        val sessions by sessionsState
        // Recomputed when the sessions change and every 30 s.
        val stats by produceState(primed, sessions, now / 30_000L) {
            collectTrackDetailStats(sessionsState, repository)
        }
        // Names of every other track.
        val others = all.orEmpty()
            .filter { it.track.id != trackId }
            .map { it.track.name }
        // Null while stats are null.
        val total = stats?.sumOf { it.second.distanceM }
        val actions = TrackActions(
            { name: String -> scope.launch { renameTrack(repository, trackId, name) } },
            { archived: Boolean -> scope.launch { setTrackArchived(repository, trackId, archived) } },
            {
                // Delete finishes before the haptic and the return to the list.
                scope.launch { deleteTrackAndGoBack(repository, trackId, feedback, onBack) }
            },
            { share(trackId, summary?.track?.name ?: "track") },
            onBack,
            saveAction { saveGpx(trackId, summary?.track?.name ?: "track") },
        )
        TrackDetailScreen(
            summary,
            stats,
            total,
            actions,
            others,
        )
    }

    /** The "Save GPX" action, or null while no folder is chosen. */
    @Composable
    private fun saveAction(save: suspend () -> Unit): SaveGpx? {
        // Settings values, read as a flow and for the starting value.
        val values = container.settings.values
        // Only the folder field is watched, starting from the current value.
        val folder by GpxFolderFlow(values)
            .collectAsStateWithLifecycle(initialValue = values.value.gpxFolder)
        // No folder means no save action.
        val tree = folder ?: return null
        // The provider label is looked up once per folder string.
        val where = remember(tree) { providerLabel(Uri.parse(tree)) }
        return SaveGpx(where, save)
    }

    /**
     * Saves into the chosen tree and reports the result as a notice.
     */
    internal suspend fun saveGpx(trackId: Long, name: String) {
        // One snapshot, so the folder used and the label in the message agree.
        val snapshot = container.settings.values.value
        // Returns quietly when no folder is set.
        val tree = snapshot.gpxFolder?.let { Uri.parse(it) } ?: return
        // Any exception from GpxSaver is logged and turns into the refusal message.
        val done = runCatching { GpxSaver.save(this, tree, trackId) }
            .onFailure { Log.w(TAG, "save GPX to $tree failed", it) }
            .isSuccess
        if (done) {
            // Falls back to a generic label when no name was stored.
            val folder = snapshot.gpxFolderName ?: "the folder"
            say("Saved to $folder")
        } else {
            say(
                "Couldn't save. Choose the folder again in Settings.",
                refusal = true,
            )
        }
    }

    /**
     * Stores the current position as home and resyncs auto-start.
     */
    internal suspend fun setHomeHere() {
        // A null position is refused and leaves home unchanged.
        val position = NightSample.currentPosition(this) ?: run {
            say("No position yet. Try again outdoors.", refusal = true)
            return
        }
        container.autoState.setHome(position)
        AutoStart.resync(this)
        say("Home set")
    }

    /**
     * Writes the track to a cache file, then opens a share chooser for it.
     */
    internal suspend fun share(trackId: Long, name: String) {
        // File work runs on the IO dispatcher. The directory is created if missing, and a file of
        // the same name is overwritten.
        val file = withContext(Dispatchers.IO) {
            val dir = File(cacheDir, "gpx").apply { mkdirs() }
            val out = File(dir, GpxWriter.shareFileName(name))
            out.bufferedWriter().use { writer ->
                container.repository.writeGpx(trackId, writer)
            }
            out
        }
        // The authority is packageName plus ".files", which must match the FileProvider declared
        // for the app.
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.files",
            file,
        )
        // Logs the file name and size before sharing.
        Log.i(TAG, "sharing ${file.name} (${file.length()} bytes)")
        // The read grant flag lets the target app open the content URI.
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/gpx+xml")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Tells the receiver which target was chosen.
        val chosen = PendingIntent.getBroadcast(
            this,
            0,
            Intent(this, ShareChosenReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        // Clear a leftover choice before the chooser opens.
        ShareChosenReceiver.pending = null
        // The chooser reports the picked target through the PendingIntent's sender.
        startActivity(Intent.createChooser(send, name, chosen.intentSender))
    }

    /** Confirms where a shared GPX went, once back from the chooser. */
    override fun onResume() {
        // Runs on every resume.
        super.onResume()
        // take yields the chosen target once, so the confirmation is not repeated on later
        // resumes.
        ShareChosenReceiver.take()?.let { notice = Notice("GPX handed to $it", false) }
    }
}
