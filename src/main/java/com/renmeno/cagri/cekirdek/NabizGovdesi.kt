package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/** Nabız gövdesi; alan adları kasanın beklediği anahtarlardır. */
@Serializable
data class NabizGovdesi(
    val kuyruktakiOlay: Int,
    val pilYuzdesi: Int?,
    val sarjda: Boolean,
    val aramaRolu: Boolean,
    val izinler: Map<String, Boolean>,
    val uygulamaSurumu: String,
)
