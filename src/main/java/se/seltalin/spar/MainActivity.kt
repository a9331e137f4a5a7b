/*
 * Holds the log tag that is also written as a literal when a start is refused.
 */
package se.seltalin.spar

private const val TAG = "Spar.Main"
