package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/**
 * Bir çağrının sonucu. Sonucun nereden geldiği [SonucKaynagi] ile ayrıca taşınır.
 */
@Serializable
enum class CagriSonucu {
    /** Çağrı cevaplandı. */
    CEVAPLANDI,

    /** Çağrı cevapsız kaldı. */
    CEVAPSIZ,

    /** Çağrı reddedildi. */
    REDDEDILDI,

    /** Çağrı engellendi. */
    ENGELLENDI,

    /** Çağrı sesli mesaja düştü. */
    SESLI_MESAJ,

    /** Çağrı başka bir cihazda karşılandı. */
    BASKA_CIHAZDA,

    /** Giden çağrı. */
    GIDEN,

    /** Sonuç belirsiz. */
    BELIRSIZ,
}
