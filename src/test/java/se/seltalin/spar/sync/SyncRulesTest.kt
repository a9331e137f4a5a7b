/*
 * The sync rules whose branches the jobs rest on: how a response is judged, when a token is
 * fresh, and how trakter are planned onto local tracks.
 */
package se.seltalin.spar.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import se.seltalin.spar.auto.AutoRules
import se.seltalin.spar.sync.SyncRules.Outcome

class SyncRulesTest {
    @Test
    fun responsesAreJudgedByStatusAndWhetherTheyDelete() {
        val codes = listOf(204, 304, 400, 401, 403, 404, 408, 410, 429, 500, 503)
        // Reading the pairs: 204 is DONE and 401 is UNAUTHORIZED. 408, 429 and both 5xx codes are
        // LATER. 304 and every other 4xx here are REFUSED.
        assertEquals(
            listOf(Outcome.DONE, Outcome.REFUSED, Outcome.REFUSED, Outcome.UNAUTHORIZED, Outcome.REFUSED, Outcome.REFUSED,
                Outcome.LATER, Outcome.REFUSED, Outcome.LATER, Outcome.LATER, Outcome.LATER),
            codes.map { SyncRules.outcome(it) },
        )
        // With delete=true, 404 and 410 both count as DONE. 401 stays UNAUTHORIZED even for a
        // delete.
        assertEquals(Outcome.DONE, SyncRules.outcome(404, delete = true))
        assertEquals(Outcome.DONE, SyncRules.outcome(410, delete = true))
        assertEquals(Outcome.UNAUTHORIZED, SyncRules.outcome(401, delete = true))
    }

    @Test
    fun aTokenIsStaleAMinuteBeforeItExpires() {
        // The boundary is 60_000 ms before expiresAt. At 139_999 there are 60_001 ms left and the
        // token is fresh; at 140_000 exactly 60_000 are left and it is not.
        assertTrue(SyncRules.fresh(expiresAt = 200_000, now = 139_999))
        assertFalse(SyncRules.fresh(expiresAt = 200_000, now = 140_000))
    }

    @Test
    fun trakterAreLinkedByNameOnceMovedOnlyWhenChangedAndArchivedWhenGone() {
        val here = listOf(AutoRules.Box(18.0, 59.0, 18.1, 59.1))
        // area is the encoding of the single box here. The links and the create are expected to
        // carry it.
        val area = TraktRules.encode(here)
        val local = listOf(
            TraktRules.Local(5, "Mossen", null, null, archived = true),
            TraktRules.Local(3, "Mossen", null, null, archived = false),
            TraktRules.Local(7, "Ekbacken", "T1", area, archived = false),
            TraktRules.Local(8, "Kärret", "T2", "0,0,1,1", archived = true),
            TraktRules.Local(9, "Borta", "T9", area, archived = false),
        )
        // T3 is served twice under different titles, and T4 has no boxes at all.
        val remote = listOf(
            TraktRules.Remote("T3", "Mossen", here),
            TraktRules.Remote("T3", "Mossen igen", here),
            TraktRules.Remote("T1", "Ekbacken", here),
            TraktRules.Remote("T2", "Kärret", here),
            TraktRules.Remote("T4", "Mossen", emptyList()),
            TraktRules.Remote("T5", "Mossen", here),
        )
        // Traced: T3 takes unarchived 3 ahead of archived 5, and its second entry adds nothing. T1
        // already matches 7, so nothing happens. 8 gets T2's new area, and only its link has the
        // last field true. T4 falls to the remaining Mossen, 5, with an empty area "". T5 finds no
        // Mossen left, so it is created. 9's T9 is not served, so 9 is archived. Links follow the
        // order of remote.
        assertEquals(
            TraktRules.Plan(
                create = listOf(TraktRules.Create("Mossen", "T5", area)),
                link = listOf(
                    TraktRules.Link(3, "T3", area, false),
                    TraktRules.Link(8, "T2", area, true),
                    TraktRules.Link(5, "T4", "", false),
                ),
                archive = listOf(9),
            ),
            TraktRules.plan(remote, local),
        )
        // decode gives back the boxes that encode was given.
        assertEquals(here, TraktRules.decode(area))
    }
}
