/*
 * Maps the two permission grant flags to one level.
 */
package se.seltalin.spar.location

/**
 * The location permission the app currently holds.
 */
enum class LocationPermission {
    /** `ACCESS_FINE_LOCATION` granted. */
    GRANTED,

    /** `ACCESS_COARSE_LOCATION` only. */
    APPROXIMATE_ONLY,

    DENIED;

    companion object {
        /**
         * Fine outranks coarse: fine=true with coarse=false still yields GRANTED.
         */
        fun of(fine: Boolean, coarse: Boolean): LocationPermission = when {
            fine -> GRANTED
            coarse -> APPROXIMATE_ONLY
            else -> DENIED
        }
    }
}
