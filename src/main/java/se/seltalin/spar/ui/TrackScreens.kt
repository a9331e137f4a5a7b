/*
 * Two Compose screens: a track list split into active and archived groups, and a detail screen for
 * one track showing a summary line and its recorded sessions, newest first. When their data is
 * null, both leave the content area empty, while an empty list shows a placeholder message. The
 * detail screen keeps the visibility of its rename and delete dialogs in remembered local state
 * and forwards every user action to the TrackActions callbacks. GPX sharing is launched in a
 * coroutine scope tied to the composition.
 */
package se.seltalin.spar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import se.seltalin.spar.container
import se.seltalin.spar.data.Session
import se.seltalin.spar.data.TrackSummary
import se.seltalin.spar.export.SessionStats

/**
 * Shows active tracks first, then archived ones as muted rows under a caption; each row's click
 * lambda is remembered per callback and summary, and it opens that track's id.
 */
@Composable
fun TracksScreen(
    list: List<TrackSummary>?,
    onOpen: (Long) -> Unit,
    onBack: () -> Unit
) {
    ScreenScaffold(
        title = "Tracks",
        topBar = { TopBar("Tracks", onBack = onBack) }
    ) {
        // A null list draws nothing, not even the empty-state text; only an empty non-null list
        // reaches the "No tracks yet" message below.
        if (list == null) return@ScreenScaffold
        // Two passes split the list by the archived flag and keep the original order within each
        // group, so 3 active and 2 archived tracks give columns of 3 and 2 rows.
        val active = list.filterNot { it.track.archived }
        val archived = list.filter { it.track.archived }
        if (active.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.rowGap)) {
                active.forEach { summary ->
                    ListRow(
                        title = summary.track.name,
                        detail = UiText.trackRowDetail(summary),
                        onClick = remember(onOpen, summary) { { onOpen(summary.track.id) } }
                    )
                }
            }
        }
        if (archived.isNotEmpty()) {
            Caption("Archived")
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.rowGap)) {
                archived.forEach { summary ->
                    ListRow(
                        title = summary.track.name,
                        detail = UiText.trackRowDetail(summary),
                        muted = true,
                        onClick = remember(onOpen, summary) { { onOpen(summary.track.id) } }
                    )
                }
            }
        }
        // Checked on the full list, so the message appears only when there are no tracks at all,
        // active or archived.
        if (list.isEmpty()) {
            Body("No tracks yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun TrackDetailScreen(
    summary: TrackSummary?,
    sessions: List<Pair<Session, SessionStats>>?,
    distanceM: Double?,
    actions: TrackActions,
    otherNames: List<String>
) {
    // Returns before any state is remembered when the summary is missing, so the whole screen,
    // dialogs included, is skipped.
    val track = summary?.track ?: return
    var showRename by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    val colors = statusColors
    val scope = rememberCoroutineScope()

    ScreenScaffold(
        title = track.name,
        topBar = {
            TopBar(
                title = track.name,
                onBack = actions.onBack,
                subtitle = if (track.archived) "Archived" else null,
                actions = buildList {
                    // The share menu entry exists only when a save handler is present; the bottom
                    // bar makes the same choice, using SaveGpxButton with a handler and
                    // ShareButton without one.
                    actions.save?.let {
                        add(MenuAction(
                            "Share GPX", false,
                            remember(scope, actions) { { scope.launch { actions.onShare() } } }
                        ))
                    }
                    add(MenuAction("Rename", false, remember { { showRename = true } }))
                    // Both the label and the argument come from the current archived flag, so the
                    // item toggles: an archived track offers Unarchive and calls onArchive(false).
                    add(MenuAction(
                        if (track.archived) "Unarchive" else "Archive", false,
                        remember(actions, track) { { actions.onArchive(!track.archived) } }
                    ))
                    add(MenuAction(
                        "Delete track", true,
                        remember { { showDelete = true } }
                    ))
                }
            )
        },
        bottomBar = {
            actions.save?.let { save ->
                SaveGpxButton(save, summary, true)
            } ?: ShareButton(actions.onShare, true)
        }
    ) {
        // The content waits until both sessions and distance are known, while the top and bottom
        // bars still render.
        if (sessions == null || distanceM == null) return@ScreenScaffold
        StableText(UiText.summaryLine(summary, distanceM), style = type.bodyLarge)
        Caption("Sessions")
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.rowGap)) {
            // reversed() puts the last element of sessions at the top, and key(session.id) keeps
            // each row's composition tied to its session when the list shifts.
            sessions.reversed().forEach { (session, stats) ->
                key(session.id) {
                    ListRow(
                        title = UiText.dateTime(session.startedAt),
                        titleStyle = type.titleMediumEmphasized
                    ) {
                        StableText(UiText.statsLine(stats), style = type.bodyMedium)
                        // sessionReason yields a tone and a text; READY and LOST map to status
                        // colours, and any other tone uses the default surface text colour.
                        val (tone, text) = UiText.sessionReason(session.stopReason)
                        val color = when (tone) {
                            Tone.READY -> colors.readyText
                            Tone.LOST -> colors.lostText
                            else -> MaterialTheme.colorScheme.onSurface
                        }
                        Text(text, color = color, style = type.bodyMedium)
                    }
                }
            }
        }
        // The empty-state note sits below the Sessions caption, which is still drawn.
        if (sessions.isEmpty()) {
            Body("Nothing recorded yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    // The dialog is drawn outside the scaffold only while the flag is set; confirming hides it
    // before passing the new name to onRename.
    if (showRename) {
        NameDialog(
            title = "Rename",
            initial = track.name,
            taken = otherNames,
            confirm = "Rename",
            onDismiss = remember { { showRename = false } },
            true,
            onDone = remember(actions) { { name -> showRename = false; actions.onRename(name) } }
        )
    }

    // The delete text depends on whether idAuth currently holds an account, read as collected
    // state so it updates while the dialog is open; confirming hides the dialog and then calls
    // onDelete.
    if (showDelete) {
        AppDialog(
            title = "Delete ${track.name}?",
            text = { Body(UiText.deleteText(summary, uploading = LocalContext.current.container.idAuth.state.collectAsState().value.account != null)) },
            onDismiss = remember { { showDelete = false } },
            confirm = {
                DialogButton(
                    label = "Delete track",
                    onClick = remember(actions) { { showDelete = false; actions.onDelete() } },
                    true,
                    true
                )
            },
            dismiss = { DialogButton("Keep track", remember { { showDelete = false } }, false) }
        )
    }
}
