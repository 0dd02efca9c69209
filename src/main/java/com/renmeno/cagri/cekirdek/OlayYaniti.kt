package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/** Olay yanıtı: kabul edilenler ve varsa reddedilen olaylar. */
@Serializable
data class OlayYaniti(
    val kabul: List<String>,
    val red: List<RedOlay> = emptyList()
)
