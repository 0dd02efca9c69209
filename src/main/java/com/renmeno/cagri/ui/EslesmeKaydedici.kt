package com.renmeno.cagri.ui

import com.renmeno.cagri.CagriUygulamasi
import com.renmeno.cagri.ag.Yanit
import com.renmeno.cagri.cekirdek.EslesmeYaniti
import com.renmeno.cagri.cekirdek.SaatFarki
import com.renmeno.cagri.veri.Eslesme
import kotlinx.coroutines.CoroutineScope

/**
 * Başarılı eşleşme yanıtındaki jetonu kimlik deposuna, eşleşme bilgisini ve
 * saat farkını ayarlara yazar.
 *
 * @param uygulama  Merkez nesne (kimlik deposu ve ayarlar için).
 * @param yanit     Eşleştirme isteğinin [Yanit.Tamam] durumundaki yanıtı.
 * @param taban     Taban adresi.
 * @param ad        Eşleşmeyle birlikte saklanan ad.
 * @param baslangic İstekten önce alınan saat (ms).
 */
internal class EslesmeKaydedici(
    private val uygulama: CagriUygulamasi,
    private val yanit: Yanit.Tamam<EslesmeYaniti>,
    private val taban: String,
    private val ad: String,
    private val baslangic: Long,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The end time is read only after the token and pairing writes, so their duration widens the
     * interval that SaatFarki.hesapla receives.
     */
    override suspend fun invoke(kapsam: CoroutineScope) {
        // The token is written first, so if this throws, neither the pairing nor the clock offset
        // is saved.
        uygulama.kimlik.yaz(yanit.veri.jeton)
        uygulama.ayarlar.eslesmeYaz(
            Eslesme(
                taban,
                yanit.veri.cihazId,
                yanit.veri.subeAdi,
                ad,
            ),
        )
        // Fark, istek öncesi ve sonrası saatlerle sunucu saatinden hesaplanır.
        uygulama.ayarlar.saatFarkiMs =
            SaatFarki.hesapla(baslangic, System.currentTimeMillis(), yanit.veri.sunucuSaati)
    }
}
