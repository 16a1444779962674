package com.bravebex.livepro.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bravebex.livepro.network.EpgProgram
import com.bravebex.livepro.network.parseXmltvStreaming

/** Base EPG XMLTV su SQLite: indicizzata, query per range su N canali, persiste offline
 *  e sopravvive al riavvio.
 *
 *  Namespaced per sorgente per non sovrascrivere fra le fonti. */
class EpgStore(context: Context, ns: String)
    : SQLiteOpenHelper(context.applicationContext, dbName(ns), null, DB_VERSION) {

    init {
        // WAL: le letture non bloccano l'insert di replaceFromStream.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE (channel_id TEXT NOT NULL, start INTEGER NOT NULL, " +
                "stop INTEGER NOT NULL, title TEXT NOT NULL, desc TEXT NOT NULL DEFAULT '')")
        // Indice composito: le query per lista-canali ({canale, start>=soglia}) sono "seek".
        db.execSQL("CREATE INDEX idx_epg_ch_start ON $TABLE(channel_id, start)")
        db.execSQL("CREATE TABLE $CHANNELS (channel_id TEXT NOT NULL, name TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Cache riscaricabile: si butta e si riparte pulito.
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        db.execSQL("DROP TABLE IF EXISTS $CHANNELS")
        // Every upgrade drops both tables, so stored EPG is empty until the next import.
        onCreate(db)
    }

    /** Sostituisce TUTTA la fonte con i dati appena scaricati (in stream + una transazione:
     *  memoria piatta e atomico). Esclude i programmi gia' conclusi da >24h (finestra indice). */
    fun replaceFromStream(input: java.io.InputStream): Int {
        // Priorita' del thread abbassata durante l'import e ripristinata alla fine.
        val prevPriority = runCatching { android.os.Process.getThreadPriority(android.os.Process.myTid()) }.getOrDefault(android.os.Process.THREAD_PRIORITY_DEFAULT)
        runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) }
        val db = writableDatabase
        var n = 0
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM $TABLE")
            db.execSQL("DELETE FROM $CHANNELS")
            val stmt = db.compileStatement("INSERT INTO $TABLE(channel_id, start, stop, title, desc) VALUES(?, ?, ?, ?, ?)")
            val chStmt = db.compileStatement("INSERT INTO $CHANNELS(channel_id, name) VALUES(?, ?)")
            // Cutoff handed to the parser is now minus 86400 seconds, the same window as the
            // programsForChannels default.
            val cutoffSec = System.currentTimeMillis() / 1000 - 24 * 3600
            stmt.use { chStmt.use { parseXmltvStreaming(input, cutoffSec, { id, name ->
                chStmt.clearBindings()
                chStmt.bindString(1, id)
                chStmt.bindString(2, name)
                chStmt.executeInsert()
            }) { id, s, e, title, desc ->
                stmt.clearBindings()
                stmt.bindString(1, id)
                stmt.bindLong(2, s)
                stmt.bindLong(3, e)
                stmt.bindString(4, title)
                stmt.bindString(5, desc)
                stmt.executeInsert()
                // Counts program rows only, and channel rows are not part of the returned total.
                n++
            } } }
            // Without this, endTransaction rolls back, so a parse failure keeps the previous data,
            // deletes included.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            // Runs in finally so the priority is restored even when parsing throws.
            runCatching { android.os.Process.setThreadPriority(prevPriority) }
        }
        return n
    }

    /** Coppie (channel_id, nome) SOLO dei canali con almeno un programma. */
    fun channelDefsWithPrograms(): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        readableDatabase.rawQuery(
            "SELECT c.channel_id, c.name FROM $CHANNELS c WHERE EXISTS " +
                "(SELECT 1 FROM $TABLE e WHERE e.channel_id = c.channel_id)",
            null
        ).use { c ->
            while (c.moveToNext()) out.add(c.getString(0) to c.getString(1))
        }
        return out
    }

    fun count(): Long =
        readableDatabase.compileStatement("SELECT COUNT(*) FROM $TABLE").use { it.simpleQueryForLong() }

    /** Programmi corrente+futuri per i canali richiesti (query per range sull'indice). */
    fun programsForChannels(ids: Collection<String>, fromSeconds: Long = System.currentTimeMillis() / 1000 - 24 * 3600): Map<String, List<EpgProgram>> {
        // Blank and repeated ids are dropped, and if none are left no query runs.
        val clean = ids.filter { it.isNotBlank() }.distinct()
        if (clean.isEmpty()) return emptyMap()
        val out = HashMap<String, MutableList<EpgProgram>>()
        val db = readableDatabase
        // Chunk da 400 per stare sotto il limite SQLITE_MAX_VARIABLE_NUMBER (999).
        for (chunk in clean.chunked(400)) {
            val ph = chunk.joinToString(",") { "?" }
            // fromSeconds goes last to match the trailing "stop > ?" placeholder, so a full chunk
            // binds 401 arguments.
            val args = (chunk + fromSeconds.toString()).toTypedArray()
            db.rawQuery(
                "SELECT channel_id, start, stop, title, desc FROM $TABLE " +
                        "WHERE channel_id IN ($ph) AND stop > ? ORDER BY channel_id, start",
                args
            ).use { c ->
                while (c.moveToNext()) {
                    // Rows arrive ordered by channel then start, so each list is start-ordered,
                    // which dedupeOverlaps relies on.
                    out.getOrPut(c.getString(0)) { ArrayList() }.add(
                        EpgProgram(c.getString(3), c.getLong(1), c.getLong(2), c.getString(4))
                    )
                }
            }
        }
        // Dedup overlap: teniamo solo i programmi che NON sovrappongono il precedente
        // (input e' ordinato per start).
        return out.mapValues { (_, progs) -> dedupeOverlaps(progs) }
    }

    private fun dedupeOverlaps(progs: List<EpgProgram>): List<EpgProgram> {
        // Lists of zero or one program are returned as they are.
        if (progs.size < 2) return progs
        val out = ArrayList<EpgProgram>(progs.size)
        // Starting at Long.MIN_VALUE keeps the first program. A start equal to the previous stop
        // is kept: 10:00-11:00 kept, 10:30-11:30 dropped, 11:00-12:00 kept.
        var lastStop = Long.MIN_VALUE
        for (p in progs) {
            if (p.startTimestamp >= lastStop) {
                out += p
                lastStop = p.stopTimestamp
            }
        }
        return out
    }

    companion object {
        private const val TABLE = "epg"
        private const val CHANNELS = "channels"
        private const val DB_VERSION = 4
        /**
         * A blank namespace uses the shared file epg_default.db.
         */
        private fun dbName(ns: String) = "epg_${ns.ifBlank { "default" }}.db"
    }
}
