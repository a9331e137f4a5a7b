/*
 * Builds a callback that stores each toggled value through settings.setAutoDryRun.
 */
package se.seltalin.spar

internal fun autoDryRunSetter(settings: AppSettings): (Boolean) -> Unit = { settings.setAutoDryRun(it) }
