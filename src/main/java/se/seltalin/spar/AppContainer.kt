/*
 * Builds the app's shared services, each once and on first access through Kotlin's lazy, so the
 * database is not opened and no location source exists until a caller asks for one. Asking for the
 * repository opens the database too. The location source is a wrapper that picks a plain GPS or
 * fused source on every registration; the fix monitor sits on top of it.
 */
package se.seltalin.spar

import android.content.Context
import se.seltalin.spar.auto.AutoState
import se.seltalin.spar.data.AppDatabase
import se.seltalin.spar.data.Repository
import se.seltalin.spar.location.FixMonitor
import se.seltalin.spar.location.FusedSource
import se.seltalin.spar.location.GnssMonitor
import se.seltalin.spar.location.GpsSource
import se.seltalin.spar.location.LocationSource
import se.seltalin.spar.sync.IdAuth
import se.seltalin.spar.sync.UpdateCheck

/**
 * Manual dependency injection. Lives on the Application and exposes shared, lazily created singletons.
 */
class AppContainer(context: Context) {
    val database: AppDatabase by lazy { AppDatabase.open(context) }
    val repository: Repository by lazy { Repository(database) }
    val settings: AppSettings by lazy { AppSettings(context) }
    val idAuth: IdAuth by lazy { IdAuth(context) }
    val updateCheck: UpdateCheck by lazy { UpdateCheck(context) }
    val autoState: AutoState by lazy { AutoState(context) }

    /** Picks the active fix source from the user's provider setting on each registration. The fused source is created lazily. */
    val locationSource: LocationSource by lazy {
        val plain = GpsSource(context)
        // The nested lazy builds FusedSource only when a registration first selects it, then
        // reuses that instance.
        val fused by lazy { FusedSource(context) }
        LocationSource { intervalMs, executor, onFix ->
            val active = if (settings.values.value.fused) fused else plain
            active.register(intervalMs, executor, onFix)
        }
    }

    /** State of the GPS fix, built on the location source and GNSS status. */
    val fixMonitor: FixMonitor by lazy { FixMonitor(context, locationSource, GnssMonitor(context)) }
}

/** Grab the container from anything with a Context. */
val Context.container: AppContainer
    get() = (applicationContext as SparApp).container

/**
 * Waits until the crash-recovery step started by the Application has finished.
 */
suspend fun Context.recovered() {
    (applicationContext as SparApp).recovery.await()
}
