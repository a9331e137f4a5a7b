package se.seltalin.spar.ui

// A text notice; [id] defaults to the creation time so equal texts stay distinct.
data class Notice(val text: String, val refusal: Boolean, val id: Long = System.nanoTime())
