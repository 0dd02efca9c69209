package com.renmeno.cagri.veri

import android.content.Context
import androidx.core.content.edit

/**
 * Eşleme (taban url + cihaz id + şube) ve cihazın saat farkını şifresiz SharedPreferences'ta
 * saklar.
 */
class Ayarlar(context: Context) {
    private val tercih = context.getSharedPreferences("cagri", Context.MODE_PRIVATE)

    /** Eşleme bilgisi, eşleşmemişse null. */
    val eslesme: Eslesme?
        get() {
            // Both the base URL and the device id must be present for a pairing; if either is
            // missing the device counts as unpaired.
            val taban = tercih.getString(TABAN, null) ?: return null
            val cihaz = tercih.getString(CIHAZ, null) ?: return null
            return Eslesme(
                tabanUrl = taban,
                cihazId = cihaz,
                subeAdi = tercih.getString(SUBE, null) ?: "",
                cihazAdi = tercih.getString(AD, null) ?: "",
            )
        }

    /**
     * Writes synchronously with commit so the pairing is on disk before the caller continues, and
     * clears the cancelled flag so a fresh pairing is not treated as revoked.
     */
    fun eslesmeYaz(e: Eslesme) =
        tercih.edit(commit = true) {
            putString(TABAN, e.tabanUrl)
            putString(CIHAZ, e.cihazId)
            putString(SUBE, e.subeAdi)
            putString(AD, e.cihazAdi)
            putBoolean(IPTAL, false)
        }

    /** Eşlemeyi temizler; saat farkı da silinir, cihaz adı kalır. */
    fun eslesmeSil() =
        tercih.edit(commit = true) {
            remove(TABAN)
            remove(CIHAZ)
            remove(SUBE)
            // The device name key is deliberately not removed, so sonCihazAdi can still offer the
            // last name after unpairing.
            remove(SAAT_FARKI)
        }

    /** Kaydedilmiş saat farkı (ms). */
    var saatFarkiMs: Long
        get() = tercih.getLong(SAAT_FARKI, 0L)
        set(deger) = tercih.edit { putLong(SAAT_FARKI, deger) }

    /** Eşlemenin iptal edildiğini gösteren bayrak; eslesmeYaz bunu sıfırlar. */
    var eslesmeIptalEdildi: Boolean
        get() = tercih.getBoolean(IPTAL, false)
        set(deger) = tercih.edit(commit = true) { putBoolean(IPTAL, deger) }

    /** Son eşleşmedeki cihaz adı; eşleme silindiğinde de korunur. */
    val sonCihazAdi: String?
        get() = tercih.getString(AD, null)

    private companion object {
        const val TABAN = "tabanUrl"
        const val CIHAZ = "cihazId"
        const val SUBE = "subeAdi"
        const val AD = "cihazAdi"
        const val SAAT_FARKI = "saatFarkiMs"
        const val IPTAL = "eslesmeIptal"
    }
}
