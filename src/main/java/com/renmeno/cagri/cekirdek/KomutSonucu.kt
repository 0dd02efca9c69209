/*
 * Carries a command's KomutDurumu status and an explanation that may be null, serializable through
 * kotlinx.serialization.
 */
package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

@Serializable
data class KomutSonucu(
    val durum: KomutDurumu,
    val aciklama: String?,
)
