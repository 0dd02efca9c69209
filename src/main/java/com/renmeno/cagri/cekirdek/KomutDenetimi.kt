/*
 * Decides whether a command may place a call by checking, in fixed order, expiry, busy line,
 * target validity and then permission, returning the first rejection or a Cevir carrying the
 * validated target string.
 */
package com.renmeno.cagri.cekirdek

public object KomutDenetimi {

    public fun karar(
        numara: String,
        gecerlilikAt: Long,
        kasaSaatiMs: Long,
        gorusmede: Boolean,
        aramaIzniVar: Boolean,
    ): KomutKarari {
        // An equal value counts as expired: a clock of 1000 with gecerlilikAt 1000 is rejected as
        // HATA.
        if (kasaSaatiMs >= gecerlilikAt) {
            return KomutKarari.Reddet(
                KomutDurumu.HATA,
                "Komutun süresi doldu; arama yapılmadı.",
            )
        }

        if (gorusmede) {
            return KomutKarari.Reddet(
                KomutDurumu.MESGUL,
                "Telefon görüşmede; arama başlatılmadı.",
            )
        }

        when (val hedef = AramaHedefi.denetle(numara)) {
            is HedefSonucu.Red -> return KomutKarari.Reddet(
                KomutDurumu.HEDEF_REDDEDILDI,
                hedef.sebep,
            )
            is HedefSonucu.Gecerli -> {
                // Permission is checked only after the target passes, so an invalid target reports
                // HEDEF_REDDEDILDI even when permission is missing.
                return if (aramaIzniVar) {
                    KomutKarari.Cevir(hedef.cevrilecek)
                } else {
                    KomutKarari.Reddet(KomutDurumu.IZIN_YOK, "Telefonda arama izni yok.")
                }
            }
        }
    }
}
