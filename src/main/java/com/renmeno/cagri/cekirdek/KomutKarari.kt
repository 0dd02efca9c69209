package com.renmeno.cagri.cekirdek

/** Komut için verilen karar: numarayı çevir ya da reddet. */
sealed interface KomutKarari {
    data class Cevir(val numara: String) : KomutKarari

    /**
     * Rejection carries both a status and an explanation; here the explanation is never null,
     * unlike KomutSonucu.
     */
    data class Reddet(
        val durum: KomutDurumu,
        val aciklama: String,
    ) : KomutKarari
}
