/*
 * Reconciles trakter from the server with local routes and produces a Plan of routes to create, to
 * link or update, and to archive. Areas are stored as text: encode writes boxes, and decode reads
 * them back. boxesOf turns polygon coordinates into boxes. plan detects a change by comparing the
 * encoded remote area with the stored traktArea as strings, so it depends on encode always
 * producing the same fixed format.
 */
package se.seltalin.spar.sync

import java.util.Locale
import se.seltalin.spar.auto.AutoRules

/**
 * Jämför trakter från servern med lokala rutter och tar fram en plan över
 * vilka rutter som ska skapas, länkas/uppdateras eller arkiveras.
 */
object TraktRules {

    /** Tjänstens adress för trakter. */
    const val TRAKTER: String = "https://sync.example/api/trakter"

    /** Lokal rutt med de fält som rör trakt-kopplingen. */
    data class Local(
        val id: Long,
        val name: String,
        val traktId: String?,
        val traktArea: String?,
        val archived: Boolean,
    )

    /** En trakt från servern. */
    data class Remote(
        val traktId: String,
        val title: String,
        val boxes: List<AutoRules.Box>,
    )

    data class Create(val name: String, val traktId: String, val area: String)

    /**
     * archived carries the route's current flag when an existing link is updated, but is false
     * when an unlinked route is newly matched.
     */
    data class Link(val trackId: Long, val traktId: String, val area: String, val archived: Boolean)

    data class Plan(
        val create: List<Create>,
        val link: List<Link>,
        val archive: List<Long>,
    ) {
        /**
         * True only when all three lists are empty, meaning there is nothing to apply.
         */
        val empty get() = create.isEmpty() && link.isEmpty() && archive.isEmpty()
    }

    /**
     * Boxarna i ordningen w,s,e,n med sex decimaler, separerade med ';'.
     */
    fun encode(boxes: List<AutoRules.Box>): String =
        boxes.joinToString(";") {
            "${String.format(Locale.ROOT, "%.6f", it.w)},${String.format(Locale.ROOT, "%.6f", it.s)}," +
                "${String.format(Locale.ROOT, "%.6f", it.e)},${String.format(Locale.ROOT, "%.6f", it.n)}"
        }

    /**
     * A null or empty area splits to one blank record, which gives an empty list. A record such as
     * "1,2,3" has only three numbers and is dropped.
     */
    fun decode(area: String?): List<AutoRules.Box> =
        (area ?: "").split(';').mapNotNull { rec ->
            val v = rec.split(',').mapNotNull { it.trim().toDoubleOrNull() }
            // The order is w,s,e,n, the same order encode writes.
            if (v.size == 4) AutoRules.Box(v[0], v[1], v[2], v[3]) else null
        }

    /** Omsluter varje polygons första ring med en box; punkter med färre än två koordinater hoppas över. */
    fun boxesOf(polygons: List<List<List<List<Double>>>>): List<AutoRules.Box> =
        polygons.mapNotNull { multi ->
            val ring = multi.firstOrNull()?.filter { it.size >= 2 } ?: return@mapNotNull null
            // A polygon with no ring, or whose points all have fewer than two coordinates, gives
            // no box.
            if (ring.isEmpty()) null
            else AutoRules.Box(
                ring.minOf { it[0] }, ring.minOf { it[1] },
                ring.maxOf { it[0] }, ring.maxOf { it[1] },
            )
        }

    /**
     * Kända trakter uppdateras när området ändrats, okända matchas mot olänkade
     * rutter med samma namn (lägst id först) eller skapas, och länkade rutter
     * vars trakt saknas på servern arkiveras.
     */
    fun plan(remote: List<Remote>, local: List<Local>): Plan {
        // If two routes share a traktId, associateBy keeps the later one.
        val byId = local.filter { it.traktId != null }.associateBy { it.traktId!! }
        // Sorting by id lets the lowest id win a name match, and removing a route once it matches
        // stops it from being linked twice.
        val unlinked = local.filter { it.traktId == null }.sortedBy { it.id }.toMutableList()
        val create = ArrayList<Create>()
        val link = ArrayList<Link>()
        val seen = HashSet<String>()
        // seen.add returns false for a repeated traktId, so only its first occurrence is handled.
        for (r in remote.filter { seen.add(it.traktId) }) {
            val area = encode(r.boxes)
            val known = byId[r.traktId]
            when {
                known != null -> if (known.traktArea != area) {
                    link += Link(known.id, r.traktId, area, known.archived)
                }
                else -> {
                    // Names must match exactly, including case.
                    val match = unlinked.firstOrNull { it.name == r.title }
                    if (match != null) {
                        unlinked.remove(match)
                        link += Link(match.id, r.traktId, area, archived = false)
                    } else {
                        create += Create(r.title, r.traktId, area)
                    }
                }
            }
        }
        // For example, if A and B are linked locally and the server sends only A, then B's id is
        // archived.
        val current = remote.map { it.traktId }.toSet()
        val archive = byId.values.filterNot { it.traktId in current }
            .map { it.id }.sorted()
        return Plan(create = create, link = link, archive = archive)
    }
}
