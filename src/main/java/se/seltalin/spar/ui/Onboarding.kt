/*
 * Shows the first setup step still missing and lets the user act on it. OnboardingScreen takes
 * that step from setup.firstMissing, numbers it by its position in SetupStep.entries, and fetches
 * its headline, body and button text from stepText. It then draws them with SetupProgress and the
 * full SetupList checklist. The primary button hands the step to actions.primary. For a dialog
 * step in deniedForGood, an extra button calls actions.appSettings. SetupList is public and marks
 * every step as granted or needed, placing the glyph according to glyphFirst.
 */
package se.seltalin.spar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import se.seltalin.spar.record.SetupState
import se.seltalin.spar.record.SetupStep

/** Steps that are granted through a runtime permission dialog. */
private val DIALOG_STEPS = setOf(SetupStep.PRECISE_LOCATION, SetupStep.NOTIFICATIONS)

/**
 * The when has no else branch, so a new SetupStep entry without text here stops compiling instead
 * of showing a blank screen.
 */
private fun stepText(step: SetupStep): StepText =
    when (step) {
        SetupStep.PRECISE_LOCATION ->
            StepText(
                "Precise location",
                "The logger needs precise location. If the dialog offers Approximate, choose Precise; approximate is not enough.",
                "Allow location",
            )
        SetupStep.BACKGROUND_LOCATION ->
            StepText(
                "Keep recording with the screen off",
                "Android must allow location all the time. On the next screen choose Allow all the time, then come back.",
                "Allow all the time",
            )
        SetupStep.NOTIFICATIONS ->
            StepText(
                "See that it is recording",
                "The recording notification shows that it is recording and the last fix, and has the Stop button.",
                "Allow notifications",
            )
        SetupStep.BATTERY ->
            StepText(
                "Keep recording for a whole shift",
                "Battery optimisation would stop the recording after a while. Choose Allow on the next screen.",
                "Turn off optimisation",
            )
        SetupStep.UNUSED_APP ->
            StepText(
                "Keep the permissions over a winter",
                "Turn off Pause app activity if unused (also called Manage app if unused), or Android removes the permissions after a few months unused.",
                "Open app settings",
            )
        SetupStep.LOCATION_ON ->
            StepText("Location is off", "Recording needs it. Turn it on, then come back.", "Turn on location")
    }

/**
 * The first-run permission walkthrough: one screen per missing step, with a
 * single primary action.
 */
@Composable
fun OnboardingScreen(
    setup: SetupState,
    actions: SetupActions,
    /**
     * The steps denied for good — the subset whose Settings deep link is worth
     * a button.
     */
    deniedForGood: Set<SetupStep> = emptySet(),
) {
    // Nothing missing: nothing to show.
    val step = setup.firstMissing ?: return
    // The number is the step's 1-based position in declaration order, not a count of the steps
    // still left. For example, the entry at index 2 shows as step 3 of 6 even when the steps
    // before it are already done.
    val number = SetupStep.entries.indexOf(step) + 1
    val content = stepText(step)

    // The step is passed to actions.primary so one callback can decide which dialog or settings
    // screen each step needs.
    ScreenScaffold(
        title = "Setup",
        bottomBar = { PrimaryButton(content.button, { actions.primary(step) }) },
    ) {
        // The total is the size of SetupStep.entries, which the exhaustive when above shows to be
        // six.
        SetupProgress(number, SetupStep.entries.size)
        Text(
            content.headline,
            style = type.titleLargeEmphasized,
            modifier = Modifier.semantics { heading() },
        )
        Body(content.body)
        // The checklist lists every step, including those already granted, so the user can see
        // what is left beyond the current screen.
        SetupList(setup, glyphFirst = true)

        // A dialog step that was already answered "don't ask again" can never
        // be granted from inside the app — the button is the way out.
        if (step in DIALOG_STEPS && step in deniedForGood) {
            // actions.appSettings is passed as the click handler directly, so the secondary button
            // runs the same callback with no step argument.
            SecondaryButton("App settings", actions.appSettings)
        }
    }
}

/** The step indicator: filled circle, rings, and the text the circles imply. */
@Composable
private fun SetupProgress(step: Int, total: Int) {
  val colors = MaterialTheme.colorScheme
  // clearAndSetSemantics drops the semantics of the texts and circles inside, so a screen reader
  // reads only the single description below.
  Row(
      verticalAlignment = Alignment.CenterVertically,
      modifier =
          Modifier
              .fillMaxWidth()
              // One announcement instead of the circles and the texts.
              .clearAndSetSemantics { contentDescription = "Setup, step $step of $total" },
  ) {
    Text("Setup", style = type.bodyMedium, color = colors.onSurfaceVariant)
    Spacer(Modifier.width(12.dp))
    // The filled circle marks the current step; the others are rings.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
      // The index is 0-based while step is 1-based, hence index + 1. For step 3, only the box at
      // index 2 is filled and the other boxes are outlined rings.
      repeat(total) { index ->
        val ring = Modifier.size(12.dp)
        Box(
            modifier =
                when (index + 1) {
                  step -> ring.background(colors.onSurface, CircleShape)
                  else -> ring.border(1.5.dp, colors.onSurfaceVariant, CircleShape)
                },
        )
      }
    }
    Spacer(Modifier.width(12.dp))
    // weight with fill = false gives this text at most the width left after the label and circles,
    // so it wraps on a narrow screen instead of pushing the row wider.
    Text(
        "step $step of $total",
        style = type.bodyMedium,
        color = colors.onSurfaceVariant,
        modifier = Modifier.weight(1f, fill = false),
    )
  }
}

/** The permission checklist, one row per step. */
@Composable
fun SetupList(setup: SetupState, glyphFirst: Boolean) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The rows follow declaration order and do not depend on firstMissing, so a granted step
        // stays in the list with its OK status.
        SetupStep.entries.forEach { step ->
            val ok = step in setup.done
            // One colour serves both the glyph and the status text: readyText when granted, the
            // theme's error colour otherwise.
            val color = if (ok) statusColors.readyText else MaterialTheme.colorScheme.error
            // mergeDescendants makes the glyph, title and status one accessibility item, with
            // Granted or Needed as its state.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier =
                    Modifier.fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .semantics(mergeDescendants = true) {
                            stateDescription = if (ok) "Granted" else "Needed"
                        },
            ) {
                // With glyphFirst the glyph gets its own column; otherwise it
                // leads the status text.
                if (glyphFirst) {
                    // The fixed 28 dp width keeps the titles lined up whether the row shows the
                    // check mark or the exclamation mark.
                    Text(
                        if (ok) "✓" else "!",
                        style = type.bodyLarge,
                        color = color,
                        modifier = Modifier.width(28.dp),
                    )
                }
                // The title takes all leftover width, which pushes the status text to the row's
                // end.
                Text(step.title, style = type.bodyLarge, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(Dimens.gap))
                // With glyphFirst the status reads OK or needed, because the glyph already has its
                // own column. Otherwise the glyph leads the text, giving "✓ OK" or "! needed".
                Text(if (glyphFirst) if (ok) "OK" else "needed" else "${if (ok) "✓" else "!"} ${if (ok) "OK" else "needed"}", style = type.bodyLarge, color = color)
            }
        }
    }
}
