/*
 * Builds a callback that stores each toggled value in settings.autoDryRun.
 */
package se.seltalin.spar

private fun autoDryRunSetter(settings: AppSettings): (Boolean) -> Unit = { settings.autoDryRun = it }
