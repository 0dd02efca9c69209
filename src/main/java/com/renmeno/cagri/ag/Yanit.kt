package com.renmeno.cagri.ag

/**
 * Kasa isteğinin sonucu.
 */
sealed interface Yanit<out T> {
    /** İstek başarılı; cevap verisi (data) ile geldi. */
    data class Tamam<T>(val veri: T) : Yanit<T>

    /** Jeton geçersiz (401). */
    data object Yetkisiz : Yanit<Nothing>

    /** Kasa isteği 4xx koduyla reddetti. */
    data class Reddedildi(val httpKodu: Int, val hataKodu: String?, val mesaj: String) : Yanit<Nothing>

    /** Bağlantı hatası, zaman aşımı veya beklenmeyen cevap. */
    data class Ulasilamadi(val sebep: String) : Yanit<Nothing>
}
