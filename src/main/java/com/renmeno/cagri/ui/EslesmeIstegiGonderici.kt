package com.renmeno.cagri.ui

import com.renmeno.cagri.CagriUygulamasi
import com.renmeno.cagri.ag.Yanit
import com.renmeno.cagri.cekirdek.EslesmeIstegi
import com.renmeno.cagri.cekirdek.EslesmeYaniti
import kotlinx.coroutines.CoroutineScope

/**
 * Taban adresindeki eşleştirme uç noktasına istek gönderir.
 *
 * @param uygulama  Merkez nesne (HTTP istemcisi için).
 * @param taban     Taban adresi.
 * @param temizKod  Temizlenmiş eşleştirme kodu.
 * @param ad        İstekle gönderilen ad.
 * @return Sunucunun dönüşü.
 */
internal class EslesmeIstegiGonderici(
    private val uygulama: CagriUygulamasi,
    private val taban: String,
    private val temizKod: String,
    private val ad: String,
) : suspend (CoroutineScope) -> Yanit<EslesmeYaniti> {
    /**
     * The two trailing values are fixed literals, sent unchanged with every pairing request
     * regardless of the code or name.
     */
    override suspend fun invoke(kapsam: CoroutineScope): Yanit<EslesmeYaniti> = uygulama.istemci.esles(
        taban,
        EslesmeIstegi(
            temizKod,
            ad,
            "1.0.0",
            1,
        ),
    )
}
