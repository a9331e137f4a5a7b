package se.seltalin.spar.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL

/**
 * Wraps a driver so every connection it opens runs with `synchronous=FULL`
 * and foreign keys on.
 */
class DurableDriver(private val delegate: SQLiteDriver) : SQLiteDriver {
    override val hasConnectionPool: Boolean
        get() = delegate.hasConnectionPool

    override fun open(fileName: String): SQLiteConnection =
        DurableConnection(delegate.open(fileName)).also { c ->
            c.execSQL(SYNCHRONOUS_FULL)
            c.execSQL("PRAGMA foreign_keys = ON")
        }

    /** Rewrites any statement that sets `synchronous` to [SYNCHRONOUS_FULL], so nothing can lower it. */
    private class DurableConnection(private val c: SQLiteConnection) : SQLiteConnection by c {
        override fun prepare(sql: String): SQLiteStatement = c.prepare(
            when { SETS_SYNCHRONOUS.containsMatchIn(sql) -> SYNCHRONOUS_FULL
                   else -> sql }
        )
    }

    companion object {
        val SETS_SYNCHRONOUS = """^\s*PRAGMA\s+(\w+\s*\.\s*)?synchronous\s*[=(]""".toRegex(RegexOption.IGNORE_CASE)
        const val SYNCHRONOUS_FULL = "PRAGMA synchronous = FULL"
    }
}
