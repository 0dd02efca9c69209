package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/**
 * Red olayı: isteğe bağlı olay kimliği ve red sebebi.
 */
@Serializable
data class RedOlay(
    val olayId: String?,
    val sebep: String,
)
