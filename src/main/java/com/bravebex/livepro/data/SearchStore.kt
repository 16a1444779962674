package com.bravebex.livepro.data

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bravebex.livepro.network.SearchEntry
import com.bravebex.livepro.network.SearchType

/**
 * SQLite search index of the catalogue (live, movies, series).
 *
 * A single table with a pre-normalised name column, indexed on that column.
 * One database file per account namespace.
 */
class SearchStore(context: Context, ns: String) : SQLiteOpenHelper(
    context.applicationContext, dbName(ns), null, DB_VERSION
) {

    init {
        // WAL: reads don't block the bulk-insert transaction.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER NOT NULL, name TEXT NOT NULL, " +
                    "norm TEXT NOT NULL, type INTEGER NOT NULL, cat TEXT, ext TEXT, img TEXT)"
        )
        db.execSQL("CREATE INDEX idx_search_norm ON $TABLE(norm)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change discards every indexed row rather than migrating.
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    /** Wipes the namespace's index. */
    fun clear() {
        writableDatabase.delete(TABLE, null, null)
    }

    /** Bulk-inserts entries in one transaction. */
    fun insert(batch: List<SearchEntry>) {
        if (batch.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            val stmt = db.compileStatement(
                "INSERT INTO $TABLE (id,name,norm,type,cat,ext,img) VALUES (?,?,?,?,?,?,?)"
            )
            stmt.use { for (e in batch) {
                // The compiled statement is reused for every row, so old bindings are cleared
                // first.
                stmt.clearBindings()
                stmt.bindLong(1, e.id.toLong())
                stmt.bindString(2, e.name)
                stmt.bindString(3, e.norm)
                // The type is stored as its ordinal, so reordering SearchType entries changes the
                // meaning of existing rows unless DB_VERSION is raised.
                stmt.bindLong(4, e.type.ordinal.toLong())
                stmt.bindString(5, e.categoryId)
                stmt.bindString(6, e.ext)
                stmt.bindString(7, e.imageUrl)
                stmt.executeInsert()
            } }
            db.setTransactionSuccessful()
        } finally {
            // If any insert throws, the missing setTransactionSuccessful makes this roll back the
            // whole batch.
            db.endTransaction()
        }
    }

    /** Total indexed rows for this namespace, or 0 on error. */
    fun count(): Long = runCatching {
        DatabaseUtils.queryNumEntries(readableDatabase, TABLE)
    }.getOrDefault(0L)

    /**
     * Category-id of the live channel with [streamId], or null if it is
     * unknown, blank or the lookup fails.
     */
    fun liveCategoryOf(streamId: Int): String? = runCatching {
        readableDatabase.rawQuery(
            "SELECT cat FROM $TABLE WHERE id = ? AND type = ? LIMIT 1",
            arrayOf(streamId.toString(), SearchType.LIVE.ordinal.toString())
        ).use { c -> if (c.moveToNext()) c.getString(0)?.takeIf { it.isNotBlank() } else null }
    }.getOrNull()

    /**
     * "Contains" match (mid-name substrings included). Ordering: prefix
     * matches first, then word-start matches, then the rest; shorter names
     * first within each group.
     */
    fun query(norm: String, type: SearchType, limit: Int): List<SearchEntry> {
        if (norm.isEmpty()) return emptyList()
        val contains = "%$norm%"
        val prefix = "$norm%"
        // Matches the term after a space, e.g. "news" ranks "the news" in group 1 and "newsroom"
        // in group 0.
        val wordStart = "% $norm%"
        val sql = "SELECT id,name,norm,type,cat,ext,img FROM $TABLE " +
                "WHERE type = ? AND norm LIKE ? " +
                "ORDER BY (CASE WHEN norm LIKE ? THEN 0 WHEN norm LIKE ? THEN 1 ELSE 2 END), " +
                "LENGTH(name) LIMIT ?"
        // A negative limit throws here, before any query.
        val out = ArrayList<SearchEntry>(limit)
        // Errors are swallowed, so rows read before a failure are still returned.
        runCatching {
            readableDatabase.rawQuery(
                sql,
                arrayOf(type.ordinal.toString(), contains, prefix, wordStart, limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(
                        SearchEntry(
                            id = c.getInt(0),
                            name = c.getString(1),
                            norm = c.getString(2),
                            type = SearchType.entries.getOrNull(c.getInt(3)) ?: SearchType.LIVE,
                            categoryId = c.getString(4) ?: "",
                            ext = c.getString(5) ?: "",
                            imageUrl = c.getString(6) ?: ""
                        )
                    )
                }
            }
        }
        return out
    }

    companion object {
        private const val DB_VERSION = 1
        private const val TABLE = "search_entries"

        /**
         * A blank namespace shares one file, e.g. "" gives "search_default.db".
         */
        fun dbName(ns: String) = "search_${ns.ifBlank { "default" }}.db"
    }
}
