package com.renmeno.cagri.veri

import com.renmeno.cagri.cekirdek.CagriSonucu
import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.SonucKaynagi
import com.renmeno.cagri.cekirdek.Sunum

/** Geçmiş tablosundaki kapanmış çağrı kaydı. */
data class GecmisCagri(
    val cagriId: String,
    val yon: CagriYonu,
    val sunum: Sunum,
    val numara: String?,
    val basladiMs: Long,
    val sonuc: CagriSonucu?,
    val kaynak: SonucKaynagi?,
    val sureSn: Long?,
)
