/*
 * The six things the recorder needs from the phone, in the order onboarding numbers them.
 * SetupState reads which of them are done.
 */
package se.seltalin.spar.record

/**
 * One setup step. [title] names it in the setup checklist and in the automatic-start notice
 * "<title> is needed. Open the app."
 */
enum class SetupStep(val title: String) {
    PRECISE_LOCATION("Precise location"),
    BACKGROUND_LOCATION("Location all the time"),
    NOTIFICATIONS("Notifications"),
    BATTERY("Battery optimisation off"),
    UNUSED_APP("Unused-app pause off"),
    LOCATION_ON("Location on"),
}
