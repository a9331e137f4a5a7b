/*
 * Exposes the settings' reminders setter as a plain function value.
 */
package se.seltalin.spar

fun AppSettings.remindersSetter(): (Boolean) -> Unit = this::setReminders
