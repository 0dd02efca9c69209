package com.renmeno.cagri.platform

/**
 * Sistem izin/rol durumunun anlık görünümü.
 */
data class Hazirlik(
    val rolKullanilabilir: Boolean,
    val rolVar: Boolean,
    val izinler: Map<String, Boolean>,
    val pilMuaf: Boolean,
) {
    /**
     * [izinler] haritasina pil-optimizasyonu muafiyetini (anahtar [PIL_MUAF]) ekleyerek doner.
     */
    fun nabizIzinleri(): Map<String, Boolean> = izinler + (PIL_MUAF to pilMuaf)

    /**
     * Keys in izinler are permission short names; if one were PIL_MUAF, nabizIzinleri would
     * overwrite it with pilMuaf.
     */
    companion object {
        /** Nabizda pil-optimizasyonu muafiyetini tasiyan anahtar. */
        const val PIL_MUAF = "PIL_MUAF"
    }
}
