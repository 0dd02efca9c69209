package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/**
 * Bir çağrıya ait tek bir olay kaydı.
 */
@Serializable
data class CagriOlayi(
    val olayId: String,
    val cagriId: String,
    val sira: Int,
    val tur: OlayTuru,
    val yon: CagriYonu,
    val numaraSunumu: Sunum,
    val numara: String?,
    val hat: String?,
    val olustuAt: Long,
    val sonuc: CagriSonucu?,
    val sonucKaynagi: SonucKaynagi?,
    val sureSn: Long?,
)
