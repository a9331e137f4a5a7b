/*
 * Only declares a log tag private to this file.
 */
package se.seltalin.spar.sync

private const val TAG = "Spar.Sync"
