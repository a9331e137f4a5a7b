/*
 * Builds the settings screen and the sync-account screen as Compose UI that keeps no settings of
 * its own. Every value comes in as a parameter and every change goes out through a SettingsActions
 * callback or a lambda, so a switch or line only changes when the caller recomposes with new
 * values. Rows come in two kinds: ValueRow opens something when tapped and SwitchRow toggles in
 * place, and both draw their text through TwoLine. The only local state is which dialog is open.
 */
package se.seltalin.spar.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import se.seltalin.spar.AppSettings
import se.seltalin.spar.BuildConfig
import se.seltalin.spar.auto.AutoState
import se.seltalin.spar.record.SetupState
import se.seltalin.spar.sync.IdAuth

// The settings screen and Fältkarta's own screen.

private val ROW = 72.dp

/**
 * now is handed through to the upload status line so that line is rendered against a time the
 * caller chooses. newerVersion null means no update is known, and the version row then stays in
 * the default color.
 */
@Composable
fun SettingsScreen(
    values: AppSettings.Values,
    setup: SetupState,
    home: AutoState.Home,
    sync: IdAuth.State,
    now: Long,
    actions: SettingsActions,
    newerVersion: String? = null,
) {
    // Each flag is set true only by its row's tap and is cleared by its own dialog on pick,
    // confirm or dismiss. rememberSaveable keeps an open dialog open across configuration changes
    // such as rotation.
    var intervalDialog by rememberSaveable { mutableStateOf(false) }
    var homeDialog by rememberSaveable { mutableStateOf(false) }
    val errorColor = MaterialTheme.colorScheme.error

    ScreenScaffold("Settings", topBar = { TopBar("Settings", actions.onBack) }) {
        Group("Recording") {
            ValueRow(
                headline = "Fix interval",
                support = "${values.fixIntervalS} s",
                onClick = { intervalDialog = true },
            )
            SwitchRow(
                headline = "Forgot-to-stop reminders",
                support = "A notification if it looks left on",
                checked = values.reminders,
                onChange = actions.onReminders,
            )
        }

        Group("Save and sync") {
            ValueRow(
                headline = "Save GPX folder",
                support = values.gpxFolderName ?: "Not chosen",
                onClick = actions.onChooseGpxFolder,
            )
            // The line turns red when the account must sign in again, or when signed in with a
            // failed last upload. A lastError while signed out with needsSignIn false leaves it
            // uncolored, e.g. account null, needsSignIn false, lastError set gives false.
            val faltkartaError = sync.needsSignIn ||
                (sync.account != null && sync.lastError != null)
            ValueRow(
                headline = "Fältkarta",
                support = faltkartaLine(sync, now),
                supportColor = if (faltkartaError) errorColor else null,
                onClick = actions.onFaltkarta,
            )
        }

        Group("Automatic") {
            SwitchRow(
                headline = "Start and stop by itself",
                support = "07–17, where you already have a track",
                checked = values.autoStart,
                onChange = actions.onAutoStart,
            )
            // Auto-save needs a target folder. With none chosen, the row becomes a shortcut to the
            // folder picker instead of a switch that could be turned on with nowhere to write.
            if (values.gpxFolder == null) {
                ValueRow(
                    headline = "Save when I get home",
                    support = "Choose a Save GPX folder first",
                    onClick = actions.onChooseGpxFolder,
                )
            } else {
                SwitchRow(
                    headline = "Save when I get home",
                    support = "To ${values.gpxFolderName ?: "the folder"}",
                    checked = values.autoSave,
                    onChange = actions.onAutoSave,
                )
            }
            ValueRow(
                headline = "Home",
                support = UiText.homeLine(home),
                onClick = { homeDialog = true },
            )
            // The warning only appears when a feature that depends on fences is switched on. For
            // example, fencesAvailable false, autoStart true and autoSave false gives true, while
            // both switches off hides it.
            val fencesOff = !home.fencesAvailable && (values.autoStart || values.autoSave)
            if (fencesOff) {
                ValueRow(
                    headline = "Google Location Accuracy is off",
                    support = "Needed for Automatic",
                    supportColor = errorColor,
                    onClick = actions.onLocationSettings,
                )
            }
        }

        Group("Phone") {
            // The row shows the size of setup.missing. Two entries show "2 needed" in the error
            // color, and an empty list shows "All OK" in the default color.
            ValueRow(
                headline = "Permissions",
                support = if (setup.missing.isEmpty()) "All OK" else "${setup.missing.size} needed",
                supportColor = if (setup.missing.isEmpty()) null else errorColor,
                onClick = actions.onAppSettings,
            )
            ValueRow(
                headline = "Gloves",
                support = "Turn on Screen protector mode",
                onClick = actions.onDisplaySettings,
            )
            ValueRow(
                headline = "Spår 0.1.87",
                support = if (newerVersion != null) {
                    "New version $newerVersion: tap to download"
                } else {
                    "download.maker.example"
                },
                supportColor = if (newerVersion != null) {
                    // A known newer version is highlighted in the primary color, and the same tap
                    // opens the download.
                    MaterialTheme.colorScheme.primary
                } else {
                    null
                },
                onClick = actions.onDownload,
            )
        }

        // Developer-only switches.
        if (BuildConfig.DEBUG) {
            // BuildConfig.DEBUG is a compile-time constant, so release builds never show this
            // group.
            Group("Debug") {
                SwitchRow(
                    headline = "Fused location instead of raw GPS",
                    support = null,
                    checked = values.fused,
                    onChange = actions.onFused,
                )
                SwitchRow(
                    headline = "Auto-start dry run",
                    support = null,
                    checked = values.autoDryRun,
                    onChange = actions.onAutoDryRun,
                )
            }
        }
    }

    // The dialog only reports the pick and closes. The checked option follows values.fixIntervalS,
    // so it moves only after the caller stores the new value and recomposes.
    if (intervalDialog) {
        IntervalDialog(
            current = values.fixIntervalS,
            onPick = {
                actions.onInterval(it)
                intervalDialog = false
            },
            onDismiss = { intervalDialog = false },
        )
    }

    if (homeDialog) {
        // The title asks the question and the content adds the automatic-mode note. Confirming
        // closes the dialog first and then asks the caller to set home.
        AppDialog(
            title = "Set home to where you are now?",
            onDismiss = { homeDialog = false },
            dismiss = {
                DialogButton("Cancel", { homeDialog = false }, false)
            },
            confirm = {
                DialogButton(
                    "Home is here",
                    {
                        homeDialog = false
                        actions.onHomeHere()
                    },
                    true,
                )
            },
            content = SettingsScreenSlots.autoModeNote,
        )
    }
}

/**
 * Case order matters: an account wins over needsSignIn, so a state with both set still shows the
 * account and its upload status. For example, account "X" gives "X · " followed by the upload
 * line.
 */
private fun faltkartaLine(sync: IdAuth.State, now: Long): String = when {
    sync.account != null -> "${sync.account} · ${UiText.uploadLine(sync, now)}"
    sync.needsSignIn -> "Sign in again"
    else -> "Not signed in"
}

/** Fältkarta's own screen. */
@Composable
fun FaltkartaScreen(
    sync: IdAuth.State,
    now: Long,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The bottom button uses the same account check as the body. No account offers Sign in, and
    // any account offers Sign out.
    ScreenScaffold(
        "Fältkarta",
        topBar = { TopBar("Fältkarta", onBack) },
        bottomBar = {
            if (sync.account == null) {
                PrimaryButton("Sign in", onSignIn)
            } else {
                SecondaryButton("Sign out", onSignOut, Modifier.fillMaxWidth())
            }
        },
    ) {
        Column {
            // This follows the same order as faltkartaLine: account, then needsSignIn, then plain
            // signed out. Only the signed-out case prints lastError as text. When signed in, an
            // error only turns the upload line red.
            when {
                sync.account != null -> TwoLine(
                    "Signed in as ${sync.account}",
                    UiText.uploadLine(sync, now),
                    supportColor = if (sync.lastError != null) colors.error else null,
                )
                sync.needsSignIn -> TwoLine(
                    "Signed out",
                    "Sign in again to keep syncing",
                    supportColor = colors.error,
                )
                else -> TwoLine(
                    "Not signed in",
                    sync.lastError ?: "Sign in once with your maker.example account",
                    supportColor = if (sync.lastError != null) colors.error else null,
                )
            }
        }
        Body(
            "Sends each track to Fältkarta when a recording stops, " +
                "so the day's work shows on the map.",
            color = colors.onSurfaceVariant,
        )
    }
}

@Composable
private fun Group(title: String, rows: @Composable () -> Unit) {
    // selectableGroup marks the rows as one group for accessibility services. The caption's top
    // padding separates one group from the next.
    Column(Modifier.selectableGroup()) {
        Caption(title, Modifier.padding(top = 8.dp))
        rows()
    }
}

@Composable
private fun TwoLine(
    headline: String,
    support: String?,
    supportColor: Color? = null,
    modifier: Modifier = Modifier,
) {
    // A null support drops the second line entirely, as the debug switches do. A null supportColor
    // falls back to onSurfaceVariant.
    Column(modifier.padding(vertical = 12.dp)) {
        Text(headline, color = MaterialTheme.colorScheme.onSurface, style = type.bodyLarge)
        if (support != null) {
            Text(
                support,
                color = supportColor ?: MaterialTheme.colorScheme.onSurfaceVariant,
                style = type.bodyMedium,
            )
        }
    }
}

/** A row that opens something when tapped. */
@Composable
private fun ValueRow(
    headline: String,
    support: String,
    supportColor: Color? = null,
    onClick: () -> Unit,
) {
    // heightIn keeps each row at least ROW tall even with short text. mergeDescendants makes the
    // headline and support read as a single button for accessibility services.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = ROW)
            .clickable(onClick = onClick, role = Role.Button)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the leftover width, so long text wraps inside the row.
        TwoLine(headline, support, supportColor, Modifier.weight(1f))
    }
}

/** A switch flips in place: the row toggles and the knob says how. */
@Composable
private fun SwitchRow(
    headline: String,
    support: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val haptic = rememberHaptic()
    // The whole row is the toggle target. The haptic type follows the new value, ToggleOn for true
    // and ToggleOff for false, and plays before the change is reported.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = ROW)
            .toggleable(
                value = checked,
                onValueChange = {
                    haptic(if (it) HapticFeedbackType.ToggleOn else HapticFeedbackType.ToggleOff)
                    onChange(it)
                },
                role = Role.Switch,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text takes the free width, so the spacer and switch stay at the row's end.
        TwoLine(headline, support, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(Dimens.gap))
        // onCheckedChange null makes the Switch draw state only, so the row's toggleable is the
        // single touch target and accessibility node.
        Switch(checked, onCheckedChange = null)
    }
}

@Composable
private fun IntervalDialog(
    current: Int,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val haptic = rememberHaptic()
    // confirm is empty because tapping an option is itself the confirmation, so Cancel is the only
    // button.
    AppDialog(
        title = "Fix interval",
        onDismiss = onDismiss,
        confirm = SettingsScreenSlots.noConfirm,
        dismiss = { DialogButton("Cancel", onDismiss, false) },
    ) {
        Column(Modifier.selectableGroup()) {
            // Each entry in AppSettings.INTERVALS_S gets one radio row, and the row equal to
            // current is marked selected. If current is not in the list, no option is marked.
            for (interval in AppSettings.INTERVALS_S) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = Dimens.secondaryButton)
                        .selectable(
                            selected = current == interval,
                            onClick = {
                                haptic(HapticFeedbackType.SegmentTick)
                                onPick(interval)
                            },
                            role = Role.RadioButton,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick null leaves selection to the row's selectable, just as the Switch
                    // leaves toggling to its row.
                    RadioButton(selected = current == interval, onClick = null)
                    Spacer(Modifier.width(Dimens.gap))
                    Text("$interval s", style = type.bodyLarge)
                }
            }
        }
        // The note sits below the options, so it is shown whichever value is picked.
        Text(
            "Applies from the next Start. Shorter uses more battery.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = type.bodyMedium,
        )
    }
}
