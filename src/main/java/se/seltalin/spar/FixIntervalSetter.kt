/*
 * Exposes the settings' fix interval setter as a plain function value.
 */
package se.seltalin.spar

fun AppSettings.fixIntervalSetter(): (Int) -> Unit = this::setFixInterval
