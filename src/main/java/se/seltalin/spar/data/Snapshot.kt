/*
 * Copies the database to a cache file using SQLite VACUUM INTO over a read-only connection. The
 * result is one self-contained file built from a consistent read of the live database.
 */
package se.seltalin.spar.data

import android.content.Context
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.driver.bundled.SQLITE_OPEN_READONLY
import androidx.sqlite.execSQL
import java.io.File

/**
 * Konsekvent kopia av databasen, skriven med VACUUM INTO så att en
 * backup aldrig behöver läsa den levande databasfilen.
 */
object Snapshot {
    /** Skapar en komplett kopia av [dbName] i [target]. */
    fun create(
        context: Context,
        dbName: String = AppDatabase.NAME,
        target: File = File(context.cacheDir, "snapshot.db"),
    ): File {
        // VACUUM INTO vägrar befintlig target — rensa gamla filer först.
        listOf("", "-journal", "-wal", "-shm").forEach { File(target.path + it).delete() }
        // getDatabasePath resolves the app's standard database directory.
        val source = context.getDatabasePath(dbName)

        BundledSQLiteDriver().open(source.path, SQLITE_OPEN_READONLY).use { conn ->
            // Vänta upp till 3 s på lås från pågående skrivningar.
            conn.execSQL("PRAGMA busy_timeout = 3000")
            // The target path is bound as a parameter, so quotes in the path need no escaping; a
            // single step runs the whole VACUUM.
            conn.prepare("VACUUM INTO ?").use {
                it.bindText(1, target.path)
                it.step()
            }
        }
        return target
    }
}
