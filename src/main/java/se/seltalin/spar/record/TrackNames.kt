/*
 * Builds a unique default track name and validates typed names against the existing ones. Both go
 * through the same isFree check, so a suggested name always passes problem.
 */
package se.seltalin.spar.record

import java.time.LocalDate

/**
 * Suggested and validated names for a track.
 */
object TrackNames {

    /**
     * A suggested track name for [today] - e.g. "Track 2026-07-14" - made unique against [taken]:
     * when one already carries that date, appends " (2)", " (3)", … until it is free. Comparison is
     * trimmed and case-insensitive, the same rule [problem] enforces, so the pre-fill is never a name
     * the validator would immediately reject.
     */
    fun default(today: LocalDate, taken: Collection<String> = emptyList()): String {
        val base = "Track $today"
        if (base.isFree(taken)) return base
        // The sequence is infinite, but first always ends because taken is finite. Example: if
        // taken holds the base name and its " (2)" form, the result is base plus " (3)".
        return generateSequence(2) { it + 1 }
            .map { "$base ($it)" }
            .first { it.isFree(taken) }
    }

    /**
     * Why [input] cannot be used as a track name, or `null` when it is acceptable. [taken] is every
     * existing track's name; a name is compared trimmed and case-insensitively, so a user cannot have
     * two indistinguishable tracks.
     */
    fun problem(input: String, taken: Collection<String>): String? = when {
        // Blankness is checked first, so whitespace-only input gets "Type a name" even when taken
        // contains a blank name.
        input.isBlank() -> "Type a name"
        !input.isFree(taken) -> "A track with this name exists"
        else -> null
    }

    /** Whether "this name" is available, i.e. no existing track shares it (trimmed, case-insensitive). */
    private fun String.isFree(taken: Collection<String>): Boolean {
        val normalized = trim()
        // Both sides are trimmed, so " Track A " and "track a" collide. Each call scans all of
        // taken.
        return taken.none { it.trim().equals(normalized, ignoreCase = true) }
    }
}
