package com.renmeno.cagri.cekirdek

object NumaraAnahtari {
    private const val ULUSAL_HANE = 10

    /**
     * Ham numarayı kanonik anahtara indirger: yalnız rakamlar kalır, son ULUSAL_HANE hane alınır.
     * Rakam yoksa null.
     */
    fun anahtar(ham: String?): String? {
        val rakamlar = ham?.filter { it in '0'..'9' }?.ifEmpty { null } ?: return null
        // "+90 532 123 4567" becomes "5321234567"; shorter digit runs stay whole.
        return rakamlar.takeLast(ULUSAL_HANE)
    }
}
