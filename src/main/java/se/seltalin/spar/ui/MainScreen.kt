/*
 * Compose UI for the main screen, a shared name dialog and the fix status band and card.
 * MainScreen holds only the dialog's visibility; the track list, the selection, the fix state and
 * every action come from the caller through parameters and callbacks. The "New track" row opens
 * NameDialog, which keeps its own text, checks it with TrackNames.problem and passes on a trimmed
 * name only when there is no problem. StatusBand and StatusCard draw a StatusText in tone colors
 * and keep empty lines and sized templates in place, so their height holds steady as the fix text
 * changes.
 */
package se.seltalin.spar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import se.seltalin.spar.data.TrackSummary
import se.seltalin.spar.location.FixState
import se.seltalin.spar.record.TrackNames

/**
 * The main screen.
 *
 * "Tracks" / "Settings" buttons and the fix status band sit on top, the track
 * list with a "New track" row in the middle and the start button at the bottom.
 * Start is enabled only while the selected track is in the list.
 */
@Composable
fun MainScreen(
    state: FixState,
    tracks: List<TrackSummary>?,
    selected: Long?,
    onSelect: (Long) -> Unit,
    onNewTrack: (String) -> Unit,
    defaultName: String,
    takenNames: List<String>,
    onStart: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onTracks: () -> Unit,
    onSettings: () -> Unit,
) {
    // Survives recomposition: the "New track" row sets it, and both dismiss and confirm clear it.
    var showNameDialog by remember { mutableStateOf(false) }
    // Null when tracks is null, when nothing is selected, or when the selected id is not in the
    // list. For example, with selected = 7 and tracks holding ids 3 and 5 it is null, so Start is
    // disabled.
    val selectedName = tracks?.firstOrNull { it.track.id == selected }?.track?.name

    ScreenScaffold(
        title = "Main",
        topBar = {
            // Opaque top bar, padded below the status bar.
            Column(
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .windowInsetsPadding(WindowInsets.statusBars),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(Modifier.padding(horizontal = Dimens.gutter, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    // Tracks and Settings on one row.
                    ButtonPair("Tracks", onTracks, "Settings", onSettings)
                }
                // insets is false because the enclosing Column already pads below the status bar;
                // true here would add that padding twice.
                StatusBand(UiText.fixStatus(state), insets = false)
            }
        },
        bottomBar = {
            if (state.kind == FixState.Kind.LOCATION_OFF) {
                // With location off, Start is replaced outright by a button that opens location
                // settings, whatever the selection.
                PrimaryButton("Turn on location", onOpenLocationSettings)
            } else {
                // The hint shows the selected track's name if there is one. Otherwise it reads
                // "Create a track first" once the list exists, even a non-empty list with nothing
                // selected. While tracks is null there is no hint.
                PrimaryButton(
                    "▶ Start",
                    onStart,
                    enabled = selectedName != null,
                    hint = selectedName
                        ?: if (tracks != null) "Create a track first" else null,
                )
            }
        },
    ) {
        // While tracks is null the body is left empty, with no caption and no "New track" row, so
        // no track can be created yet.
        if (tracks != null) {
            Caption("Track")
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.rowGap)) {
                ListRow(
                    title = "New track",
                    trailing = "+",
                    onClick = { showNameDialog = true },
                )
                // A row is highlighted by comparing ids, and a tap hands only the id back to the
                // caller, which decides the new selection.
                tracks.forEach { c ->
                    ListRow(
                        title = c.track.name,
                        detail = UiText.summaryLine(c),
                        selected = c.track.id == selected,
                        chevron = true,
                        onClick = { onSelect(c.track.id) },
                    )
                }
            }
        }
    }

    // Composed after the scaffold, so the dialog sits over the whole screen rather than inside the
    // scrolling body.
    if (showNameDialog) {
        // The track is created only when the user confirms; cancel just
        // closes the dialog.
        NameDialog(
            title = "New track",
            initial = defaultName,
            taken = takenNames,
            confirm = "Create track",
            onDismiss = { showNameDialog = false },
            onDone = { name ->
                showNameDialog = false
                onNewTrack(name)
            },
        )
    }
}

/**
 * One name box for creating and renaming a track. Pre-filled and selected, so
 * the suggested name can be accepted or replaced right away. The confirm button
 * is disabled while [TrackNames.problem] reports a problem with the name.
 */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    taken: Collection<String>,
    confirm: String,
    onDismiss: () -> Unit,
    renaming: Boolean = false,
    onDone: (String) -> Unit,
) {
    // The initial range spans the whole text, so the first keystroke replaces the suggestion. The
    // state is remembered without a key, so a later change to initial does not reset text the user
    // has typed.
    var name by remember { mutableStateOf(TextFieldValue(initial, TextRange(0, initial.length))) }
    // Renaming to its own current name is not a problem; everything else is
    // checked by TrackNames.
    val problem = if (renaming && name.text.trim() == initial.trim()) null
        else TrackNames.problem(name.text, taken)
    // Both the confirm button and the keyboard's Done key run this, so the same check guards both.
    // The name is trimmed first, so "  Lap 3 " is passed on as "Lap 3".
    val confirmAction = { if (problem == null) onDone(name.text.trim()) }
    // Open with the text field focused and the software keyboard shown.
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on Unit, it runs once when the dialog enters composition. If no keyboard controller is
    // available, only focus is requested.
    LaunchedEffect(Unit) {
        focus.requestFocus()
        keyboard?.show()
    }
    // A blank name shows no error text and no error color, yet confirm stays disabled whenever
    // problem is non-null, blank or not.
    AppDialog(
        title = title,
        onDismiss = onDismiss,
        dismiss = { DialogButton("Cancel", onDismiss, false) },
        confirm = { DialogButton(confirm, confirmAction, true, enabled = problem == null) },
        keyboard = true,
    ) {
        // One line is always reserved, so a problem appearing or clearing
        // does not move the buttons.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            textStyle = type.titleLargeEmphasized,
            isError = problem != null && name.text.isNotBlank(),
            supportingText = {
                Text(if (problem != null && name.text.isNotBlank()) problem else NBSP, style = type.bodyMedium)
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { confirmAction() }),
        )
    }
}

/** Keeps a line's height where there is no text to show. */
private const val NBSP = "\u00A0"

/**
 * The status band: a tone-colored surface with the [word], a [number] line
 * (kept as an empty line when [reserveNumber] is set) and an optional [detail]
 * line. With [insets] it is padded below the status bar.
 */
@Composable
fun StatusBand(
    tone: Tone,
    word: String,
    number: String? = null,
    detail: String? = null,
    reserveNumber: Boolean = false,
    detailTemplates: List<String> = emptyList(),
    insets: Boolean = true,
) {
    // fill becomes the band's surface color and onFill its content color, so the text inherits the
    // tone's contrasting color.
    val opaque = of(statusColors, tone)
    val bg = opaque.fill
    val fg = opaque.onFill
    // The outer Column paints the theme background, and with insets it also pads below the status
    // bar, so the band itself starts under it.
    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background).then(if (insets) Modifier.windowInsetsPadding(WindowInsets.statusBars) else Modifier),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = bg, contentColor = fg,
        ) {
            // mergeDescendants makes accessibility services read the word, number and detail as
            // one item. heightIn sets the band's minimum height.
            Column(
                Modifier.heightIn(min = Dimens.statusBand).padding(20.dp).semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
            ) {
                FixedLineText(word, type.headlineLargeEmphasized)
                // The number line stays when reserved, so the band keeps its height.
                if (number != null || reserveNumber) {
                    // Without a number but with reserveNumber set, the line holds NBSP, so the
                    // band keeps its height as a number comes and goes.
                    FixedLineText(number ?: NBSP, type.displayMediumEmphasized)
                }
                // A null detail leaves the line out entirely; only the number line is reserved.
                if (detail != null) StableText(detail, type.bodyMedium, detailTemplates = detailTemplates)
            }
        }
    }
}

/** Convenience over the model's [StatusText]. */
@Composable
fun StatusBand(s: StatusText, insets: Boolean = true) =
    StatusBand(s.tone, s.word, s.number, s.detail, true, FIX_DETAIL_TEMPLATES, insets)

/**
 * A card for the same [StatusText]: tone fill and onFill, the word and number
 * on one line, the detail below.
 */
@Composable
fun StatusCard(s: StatusText) {
    val opaque = of(statusColors, s.tone)
    val bg = opaque.fill
    val fg = opaque.onFill
    val shapes = MaterialTheme.shapes
    Surface(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, shape = shapes.medium, color = bg, contentColor = fg) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // With a number, word and number share one line, two spaces apart: word "Fix" and
            // number "8 m" give "Fix  8 m". Without one, only the word is shown.
            FixedLineText(if (s.number == null) s.word else s.word + "  " + s.number, type.titleLargeEmphasized)
            // Unlike StatusBand, the detail line is always composed here, sized to the same fix
            // templates.
            StableText(s.detail, type.bodyMedium, detailTemplates = FIX_DETAIL_TEMPLATES)
        }
    }
}

// Sample texts the fix detail line is sized to.
private val FIX_DETAIL_TEMPLATES =
    listOf("88/88 satellites · fix 59 s ago", "88/88 satellites · no fix yet", "No fix since 88:88")
