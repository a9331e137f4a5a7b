/*
 * Stores StopReason and StartReason as their sql text and reads them back by matching that text.
 */
package se.seltalin.spar.data

import androidx.room3.ColumnTypeConverter as TypeConverter

/**
 * Enum <-> TEXT through each enum's `sql` value. An unknown value throws.
 */
class Converters {
    @TypeConverter fun fromStopReason(v: StopReason?) = v?.sql
    /**
     * A null column stays null. Otherwise the first entry whose sql equals the text wins, so sql
     * values must be unique.
     */
    @TypeConverter fun toStopReason(v: String?) = v?.let { s -> StopReason.entries.first { it.sql == s } }
    @TypeConverter fun fromStartReason(v: StartReason?) = v?.sql
    @TypeConverter fun toStartReason(v: String?) = v?.let { s -> StartReason.entries.first { it.sql == s } }
}
