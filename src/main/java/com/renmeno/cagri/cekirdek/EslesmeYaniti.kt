/*
 * kotlinx-serializable immutable record of five fields; with no @SerialName, property names are
 * the serialized keys.
 */
package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

@Serializable
public data class EslesmeYaniti(
    public val cihazId: String,
    public val jeton: String,
    public val subeAdi: String,
    public val protokolSurumu: Int,
    public val sunucuSaati: Long,
)
