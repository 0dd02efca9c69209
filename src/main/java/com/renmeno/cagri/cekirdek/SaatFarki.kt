package com.renmeno.cagri.cekirdek

/**
 * Cihaz saatinin sunucudan farkını ölçer.
 * Yön: ofset = sunucuSaatiMs − cihaz saati (istek ile yanıtın orta noktası).
 */
object SaatFarki {
    /**
     * @param istekBaslangicMs İsteğin gönderildiği anın cihaz saati (epoch ms).
     * @param yanitMs          Yanıtın alındığı anın cihaz saati (epoch ms).
     * @param sunucuSaatiMs    Sunucunun yanıtta döndüğü saat (epoch ms).
     * @return                 Pozitif → cihaz geride; negatif → cihaz önde.
     */
    fun hesapla(
        istekBaslangicMs: Long,
        yanitMs: Long,
        sunucuSaatiMs: Long,
    ): Long = sunucuSaatiMs - (istekBaslangicMs + yanitMs) / 2
}
