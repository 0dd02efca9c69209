package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/** Nabız yanıtı — yalnız sunucu saati. */
@Serializable
data class NabizYaniti(val sunucuSaati: Long)
