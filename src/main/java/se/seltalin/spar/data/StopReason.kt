/*
 * Stop causes. SessionRules ends USER and AUTO at now, and every other cause at the last point.
 */
package se.seltalin.spar.data

// Sessionens stopporsak; [sql] är värdet som lagras.
enum class StopReason(val sql: String) {
    USER("user"),                 // stoppad av användaren
    REBOOT("reboot"),             // omstart av enheten
    USER_KILLED("user_killed"),   // appen avslutad av användaren
    CRASH("crash"),               // krasch
    AUTO("auto"),                 // automatiskt stopp
}
