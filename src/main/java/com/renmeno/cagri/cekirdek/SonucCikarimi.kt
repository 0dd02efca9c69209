package com.renmeno.cagri.cekirdek

/**
 * Saf mantık: yerel günlük kaydını ve ham varlık sinyalini kanonik
 * [CagriSonucu]ya çevirir.
 */
object SonucCikarimi {

    /**
     * Günlük kaydının türünden sonuç. [GunlukTuru.BILINMIYOR]
     * → [CagriSonucu.BELIRSIZ].
     */
    fun gunluktenSonuc(
        tur: GunlukTuru,
    ): CagriSonucu = when (tur) {
        // A plain incoming log entry maps to answered; missed, voicemail, rejected and blocked
        // calls have their own entry types below.
        GunlukTuru.GELEN -> CagriSonucu.CEVAPLANDI
        GunlukTuru.GIDEN -> CagriSonucu.GIDEN
        GunlukTuru.CEVAPSIZ -> CagriSonucu.CEVAPSIZ
        GunlukTuru.SESLI_MESAJ -> CagriSonucu.SESLI_MESAJ
        GunlukTuru.REDDEDILDI -> CagriSonucu.REDDEDILDI
        GunlukTuru.ENGELLENDI -> CagriSonucu.ENGELLENDI
        GunlukTuru.BASKA_CIHAZDA -> CagriSonucu.BASKA_CIHAZDA
        GunlukTuru.BILINMIYOR -> CagriSonucu.BELIRSIZ
    }

    /**
     * Günlük yokken varlık sinyalinden sonuç. Giden ise GIDEN + DURUM;
     * gelen çağrıda CEVAPLANDI+DURUM veya CEVAPSIZ+DURUM. Diğer sinyaller
     * BELIRSIZ + [SonucKaynagi.YOK] verir.
     */
    fun durumdanSonuc(yon: CagriYonu, gecici: GeciciSonuc): Pair<CagriSonucu, SonucKaynagi> = when {
        // Direction is checked first, so an outgoing call always yields GIDEN even when the
        // provisional signal says answered or not opened.
        yon == CagriYonu.GIDEN -> CagriSonucu.GIDEN to SonucKaynagi.DURUM
        gecici == GeciciSonuc.CEVAPLANDI -> CagriSonucu.CEVAPLANDI to SonucKaynagi.DURUM
        // Reached only for calls that are not outgoing; any other provisional value falls through
        // to BELIRSIZ with no source.
        gecici == GeciciSonuc.ACILMADI -> CagriSonucu.CEVAPSIZ to SonucKaynagi.DURUM
        else -> CagriSonucu.BELIRSIZ to SonucKaynagi.YOK
    }

    /**
     * Bir olayın günlük satırıyla eşleştirilmesi: yön uyumlu, aynı [numaraAnahtari],
     * [olayZamanMs]'ye [toleransMs] içinde; en yakın satır kazanır. Eşleşme
     * yoksa null.
     */
    fun gunlukEslestir(
        olayZamanMs: Long,
        numaraAnahtari: String?,
        giden: Boolean,
        satirlar: List<GunlukSatiri>,
        toleransMs: Long = VARSAYILAN_TOLERANS_MS,
    ): GunlukSatiri? = satirlar
        .asSequence()
        .filter { (it.tur == GunlukTuru.GIDEN) == giden }
        .filter { it.numaraAnahtari == numaraAnahtari }
        .filter { (it.zamanMs - olayZamanMs).let { d -> if (d < 0) -d else d } <= toleransMs }
        .minByOrNull { (it.zamanMs - olayZamanMs).let { d -> if (d < 0) -d else d } }

    /**
     * Varsayılan eşleşme toleransı: 10 sn.
     */
    const val VARSAYILAN_TOLERANS_MS: Long = 10_000
}
