package com.renmeno.cagri.cekirdek

/**
 * Aranacak numarayı denetler. Yalnız Türkiye numaraları kabul edilir: "+90" ile yazılan
 * numara olduğu gibi, on haneli ulusal numara başına "0" eklenerek, "0" ile başlayan on bir
 * haneli numara olduğu gibi döner.
 */
object AramaHedefi {

    private val IZINLI_KARAKTER = Regex("[0-9+ ().-]+")
    /**
     * Only numbers whose first national digit is in this set are dialled; others are rejected.
     */
    private val ULUSAL_ILK_HANE = setOf('2', '3', '4', '5', '8')
    private const val ULUSAL_HANE = 10

    fun denetle(giris: String): HedefSonucu {
        val temiz = giris.trim()
        if (temiz.isEmpty()) return HedefSonucu.Red("Numara boş.")

        // * ya da # içeren USSD/MMI kodları çevrilmez.
        if (temiz.any { it == '*' || it == '#' }) {
            return HedefSonucu.Red("USSD/MMI kodu çevrilmez.")
        }
        if (!temiz.matches(IZINLI_KARAKTER)) {
            return HedefSonucu.Red("Numarada izin verilmeyen karakter var.")
        }

        val haneler = temiz.filter { it.isDigit() }
        if (temiz.startsWith("+")) {
            // Only one leading "90" is removed; e.g. "+90 532 123 45 67" gives ulusal
            // "5321234567", ten digits starting with '5', so "+905321234567" is returned.
            val ulusal = haneler.removePrefix("90")
            return if (haneler.startsWith("90") && ulusal.length == ULUSAL_HANE &&
                ulusal.first() in ULUSAL_ILK_HANE
            ) HedefSonucu.Gecerli("+$haneler")
            else HedefSonucu.Red("Yalnız +90 ile başlayan Türkiye numarası çevrilir.")
        }

        // Fewer than ten digits covers short codes such as 112 or 444 lines.
        if (haneler.length < ULUSAL_HANE) {
            return HedefSonucu.Red("Kısa ya da servis numarası çevrilmez.")
        }
        if (haneler.length == ULUSAL_HANE && haneler.first() in ULUSAL_ILK_HANE) {
            return HedefSonucu.Gecerli("0$haneler")
        }
        // Eleven digits with a leading '0' is the trunk form, e.g. "0532 123 45 67", returned as
        // digits only.
        if (haneler.length == ULUSAL_HANE + 1 && haneler.first() == '0' &&
            haneler[1] in ULUSAL_ILK_HANE
        ) return HedefSonucu.Gecerli(haneler)
        return HedefSonucu.Red("Geçersiz numara.")
    }
}
