/*
 * Plain serializable data class holding three strings and an Int protokolSurumu.
 */
package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

@Serializable
data class EslesmeIstegi(
    val kod: String,
    val cihazAdi: String,
    val uygulamaSurumu: String,
    val protokolSurumu: Int,
)
