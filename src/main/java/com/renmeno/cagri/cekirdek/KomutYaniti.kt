package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/** Komut yoklamasının yanıtı: bekleyen komut (yoksa null) ve sunucu saati. */
@Serializable
data class KomutYaniti(val komut: KomutTeslimi?, val sunucuSaati: Long)
