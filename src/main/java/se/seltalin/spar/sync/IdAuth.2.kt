/*
 * Defines a file-private log tag string for sync code.
 */
package se.seltalin.spar.sync

private const val TAG = "Spar.Sync"
