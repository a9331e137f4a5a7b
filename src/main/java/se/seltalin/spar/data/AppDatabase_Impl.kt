/*
 * The Room implementation of AppDatabase, written by hand in place of a generated one.
 * Room.databaseBuilder finds it by name (AppDatabase + "_Impl") and creates it through its
 * no-argument constructor; RoomDatabase then asks it for the open delegate, the invalidation
 * tracker over track, session and point, the auto-migrations 1 to 5 and the converters each DAO
 * needs. Each DAO is created once, on first use.
 */
package se.seltalin.spar.data

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegateMarker
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * [AppDatabase] as Room runs it. The DAOs share this database, so their calls join its
 * connections and transactions.
 */
@Suppress(names = ["ClassName", "RedundantVisibilityModifier"])
public class AppDatabase_Impl : AppDatabase() {
    private val _pointDao: PointDao by lazy { PointDao_Impl(this) }
    private val _sessionDao: SessionDao by lazy { SessionDao_Impl(this) }
    private val _trackDao: TrackDao by lazy { TrackDao_Impl(this) }

    /** Creates the tables on a new file, validates them on open and starts the tracker. */
    protected override fun createOpenDelegate(): RoomOpenDelegateMarker = AppDatabaseOpenDelegate(this)

    /** Watches the three tables, so Flows over any of them query again after a write. */
    protected override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, emptyMap(), emptyMap(), "track", "session", "point")

    /** Deletes every row; the foreign keys between the tables are honoured while it does. */
    public override suspend fun clearAllTables() {
        performClear(this, true, "track", "session", "point")
    }

    /**
     * The schema steps 1 to 5. Room adds each one unless a migration of the same versions was
     * given to the builder; 5 to 6 is [AppDatabase.MIGRATION_5_6], which the builder adds.
     */
    public override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration> = listOf(
        AppDatabase_AutoMigration_1_2_Impl(),
        AppDatabase_AutoMigration_2_3_Impl(),
        AppDatabase_AutoMigration_3_4_Impl(),
        AppDatabase_AutoMigration_4_5_Impl(),
    )

    /** None: the 1 to 2 step creates its own [AppDatabase.DropUpload]. */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> =
        emptySet()

    /** Column converters each DAO needs from the builder, as its Impl declares them. */
    protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
        PointDao::class to PointDao_Impl.requiredColumnConverters,
        SessionDao::class to SessionDao_Impl.getRequiredColumnConverters(),
        TrackDao::class to TrackDao_Impl.getRequiredColumnConverters(),
    )

    /** Return-type converters each DAO needs from the builder, as its Impl declares them. */
    protected override fun getRequiredDaoReturnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
        PointDao::class to PointDao_Impl.requiredDaoReturnTypeConverters,
        SessionDao::class to SessionDao_Impl.getRequiredDaoReturnTypeConverters(),
        TrackDao::class to TrackDao_Impl.getRequiredDaoReturnTypeConverters(),
    )

    public override fun pointDao(): PointDao = _pointDao

    public override fun sessionDao(): SessionDao = _sessionDao

    public override fun trackDao(): TrackDao = _trackDao

    /**
     * Starts the invalidation tracker on the connection being opened. RoomDatabase keeps this
     * step protected, so [AppDatabaseOpenDelegate] reaches it through here.
     */
    internal suspend fun initInvalidationTracker(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
    }
}
