/*
 * Keeps call data in a local SQLite database with three tables: a queue of events stored as JSON,
 * the calls that are still open, and a history of closed calls kept to a fixed size. Events are
 * added with olayEkle, read oldest first with olaylariAl and removed by id with olaylariSil. Rows
 * that cannot be decoded are deleted when they are read. Open calls and history rows are upserted
 * by call id, and gecmisYaz trims history after each write. budat uses the time passed to it to
 * remove old events and old open calls. Enum columns hold enum names, and unknown names are read
 * back as defaults or null.
 */
package com.renmeno.cagri.veri

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.renmeno.cagri.cekirdek.CagriOlayi
import com.renmeno.cagri.cekirdek.CagriSonucu
import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.protokolJson
import com.renmeno.cagri.cekirdek.SonucKaynagi
import com.renmeno.cagri.cekirdek.Sunum

/**
 * SQLite üçlüsü: `olay` (kuyruk), `acik_cagri` (açık aramalar), `gecmis` (son kapanmışlar).
 * Zaman damgaları epoch ms.
 */
class CagriDeposu(context: Context) : SQLiteOpenHelper(context, "cagri.db", null, SURUM) {

    override fun onCreate(db: SQLiteDatabase) {
        // The UNIQUE olay_id is what lets olayEkle drop duplicates, and the autoincrement id gives
        // the insertion order that olaylariAl reads by.
        db.execSQL(
            "CREATE TABLE olay (id INTEGER PRIMARY KEY AUTOINCREMENT, olay_id TEXT NOT NULL UNIQUE, " +
                "govde TEXT NOT NULL, olusturma INTEGER NOT NULL)",
        )
        db.execSQL(
            "CREATE TABLE acik_cagri (cagri_id TEXT PRIMARY KEY, yon TEXT NOT NULL, sunum TEXT NOT NULL, " +
                "numara TEXT, hat TEXT, basladi INTEGER NOT NULL, kasa_farki INTEGER NOT NULL)",
        )
        db.execSQL(
            "CREATE TABLE gecmis (cagri_id TEXT PRIMARY KEY, yon TEXT NOT NULL, sunum TEXT NOT NULL, " +
                "numara TEXT, basladi INTEGER NOT NULL, sonuc TEXT, kaynak TEXT, sure INTEGER)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, eskiSurum: Int, yeniSurum: Int) {
        // Tek şema sürümü var; yükseltmede yapılacak iş yok.
    }

    // ═══ olay kuyruğu (olay_id tekrarları yok sayılır) ═══

    /** Aynı [CagriOlayi.olayId] tekrar gelirse yok sayılır. */
    fun olayEkle(olay: CagriOlayi) {
        // The whole event goes into govde as JSON so olaylariAl can rebuild it, and olusturma
        // records the insert time that budat compares against.
        val v = ContentValues().apply {
            put("olay_id", olay.olayId)
            put("govde", protokolJson.encodeToString(CagriOlayi.serializer(), olay))
            put("olusturma", System.currentTimeMillis())
        }
        // CONFLICT_IGNORE keeps the first row for an olay_id, including its olusturma, so a
        // repeated event does not reset its age.
        writableDatabase.insertWithOnConflict("olay", null, v, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** En eski `sinir` olayı, FIFO; bozuk satırlar ayıklanır (parse hatasına dayanıklı). */
    fun olaylariAl(sinir: Int): List<CagriOlayi> {
        val bozuk = mutableListOf<String>()
        // Ordering by id with a limit of sinir returns the oldest rows; for example, with five
        // queued rows and sinir 3, the rows with the three lowest ids come back.
        val sonuc = readableDatabase.query("olay", arrayOf("olay_id", "govde"), null, null, null, null, "id", sinir.toString()).use { c ->
            buildList {
                while (c.moveToNext()) {
                    // An event that fails to decode is left out of the result, and its olay_id is
                    // collected so the row is deleted rather than read again on every call.
                    runCatching { protokolJson.decodeFromString(CagriOlayi.serializer(), c.getString(1)) }
                        .onSuccess { add(it) }
                        .onFailure { bozuk.add(c.getString(0)) }
                }
            }
        }
        // The delete runs after the cursor is closed, and it returns at once when nothing was
        // corrupt.
        olaylariSil(bozuk)
        return sonuc
    }

    fun olaylariSil(olayIdleri: Collection<String>) {
        if (olayIdleri.isEmpty()) return
        val db = writableDatabase
        // If any delete throws, endTransaction runs without the success mark and rolls back the
        // whole batch.
        db.beginTransaction()
        try {
            olayIdleri.forEach { db.delete("olay", "olay_id = ?", arrayOf(it)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun olaySayisi(): Int = DatabaseUtils.queryNumEntries(readableDatabase, "olay").toInt()

    // ═══ açık çağrı ═══

    fun acikCagriEkle(a: AcikCagri) {
        val v = ContentValues().apply {
            put("cagri_id", a.cagriId); put("yon", a.yon.name); put("sunum", a.sunum.name)
            put("numara", a.numara); put("hat", a.hat); put("basladi", a.basladiYerelMs); put("kasa_farki", a.kasaFarkiMs)
        }
        // CONFLICT_REPLACE makes a second insert with the same cagri_id overwrite the entire row.
        writableDatabase.insertWithOnConflict("acik_cagri", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Rows come back with the earliest start time first, a null cagri_id becomes an empty string,
     * and unknown enum names become BILINMIYOR.
     */
    fun acikCagrilar(): List<AcikCagri> = readableDatabase.query("acik_cagri", null, null, null, null, null, "basladi").use { c ->
        buildList {
            while (c.moveToNext()) {
                add(
                    AcikCagri(
                        cagriId = c.metin("cagri_id") ?: "",
                        yon = enumOku(c.metin("yon"), CagriYonu.BILINMIYOR),
                        sunum = enumOku(c.metin("sunum"), Sunum.BILINMIYOR),
                        numara = c.metin("numara"),
                        hat = c.metin("hat"),
                        basladiYerelMs = c.getLong(c.getColumnIndexOrThrow("basladi")),
                        kasaFarkiMs = c.getLong(c.getColumnIndexOrThrow("kasa_farki")),
                    ),
                )
            }
        }
    }

    fun acikCagriSil(cagriId: String) {
        writableDatabase.delete("acik_cagri", "cagri_id = ?", arrayOf(cagriId))
    }

    // ═══ geçmiş ═══

    fun gecmisYaz(g: GecmisCagri) {
        val v = ContentValues().apply {
            put("cagri_id", g.cagriId); put("yon", g.yon.name); put("sunum", g.sunum.name); put("numara", g.numara)
            put("basladi", g.basladiMs); put("sonuc", g.sonuc?.name); put("kaynak", g.kaynak?.name); put("sure", g.sureSn)
        }
        val db = writableDatabase
        db.insertWithOnConflict("gecmis", null, v, SQLiteDatabase.CONFLICT_REPLACE)
        // Keeps only the GECMIS_SINIRI rows with the latest basladi; writing a 201st call deletes
        // the one that started earliest, which can be the row just written.
        db.execSQL("DELETE FROM gecmis WHERE cagri_id NOT IN (SELECT cagri_id FROM gecmis ORDER BY basladi DESC LIMIT $GECMIS_SINIRI)")
    }

    fun gecmis(sinir: Int): List<GecmisCagri> = readableDatabase
        .query("gecmis", null, null, null, null, null, "basladi DESC", sinir.toString()).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val sureIdx = c.getColumnIndexOrThrow("sure")
                    add(
                        GecmisCagri(
                            cagriId = c.metin("cagri_id") ?: "",
                            yon = enumOku(c.metin("yon"), CagriYonu.BILINMIYOR),
                            sunum = enumOku(c.metin("sunum"), Sunum.BILINMIYOR),
                            numara = c.metin("numara"),
                            basladiMs = c.getLong(c.getColumnIndexOrThrow("basladi")),
                            sonuc = c.metin("sonuc")?.let { isim -> CagriSonucu.entries.firstOrNull { it.name == isim } },
                            kaynak = c.metin("kaynak")?.let { isim -> SonucKaynagi.entries.firstOrNull { it.name == isim } },
                            sureSn = if (c.isNull(sureIdx)) null else c.getLong(sureIdx),
                        ),
                    )
                }
            }
        }

    // ═══ budama ═══

    fun budat(simdiMs: Long) {
        val db = writableDatabase
        // Deletes events inserted more than OLAY_OMRU_MS before simdiMs; for example, with simdiMs
        // 1,000,000,000 the cutoff is 395,200,000.
        db.delete("olay", "olusturma < ?", arrayOf((simdiMs - OLAY_OMRU_MS).toString()))
        // An open call whose basladi is more than 86,400,000 ms (one day) before simdiMs is
        // removed.
        db.delete("acik_cagri", "basladi < ?", arrayOf((simdiMs - ACIK_CAGRI_OMRU_MS).toString()))
    }

    /**
     * Looks the column up by name and turns SQL NULL into Kotlin null; it throws if the column is
     * absent.
     */
    private fun Cursor.metin(sutun: String): String? {
        val i = getColumnIndexOrThrow(sutun)
        return if (isNull(i)) null else getString(i)
    }

    /** Ada göre enum değeri; bulunamazsa [varsayilan]. */
    private inline fun <reified T : Enum<T>> enumOku(ad: String?, varsayilan: T): T =
        enumValues<T>().firstOrNull { it.name == ad } ?: varsayilan

    private companion object {
        const val SURUM = 1
        const val GECMIS_SINIRI = 200
        const val OLAY_OMRU_MS = 7L * 24 * 60 * 60 * 1000
        const val ACIK_CAGRI_OMRU_MS = 24L * 60 * 60 * 1000
    }
}
