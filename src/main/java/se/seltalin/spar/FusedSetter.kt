/*
 * Exposes the settings' fused setter as a plain function value.
 */
package se.seltalin.spar

fun AppSettings.fusedSetter(): (Boolean) -> Unit = this::setFused
