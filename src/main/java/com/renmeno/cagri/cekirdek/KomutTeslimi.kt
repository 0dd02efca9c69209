/*
 * Serializable record bundling an id and a number with a Long gecerlilikAt value.
 */
package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

@Serializable
data class KomutTeslimi(
    val id: String,
    val numara: String,
    val gecerlilikAt: Long,
)
