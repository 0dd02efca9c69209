/*
 * Plain eight-constant enum, not serializable, used as the type of GunlukSatiri.tur.
 */
package com.renmeno.cagri.cekirdek

public enum class GunlukTuru {
    GELEN, GIDEN, CEVAPSIZ, SESLI_MESAJ, REDDEDILDI, ENGELLENDI, BASKA_CIHAZDA, BILINMIYOR,
}
