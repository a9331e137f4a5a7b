package se.seltalin.spar.ui

/** The tone of a status label. */
enum class Tone { SEARCHING, READY, POOR, LOST, NEUTRAL }
