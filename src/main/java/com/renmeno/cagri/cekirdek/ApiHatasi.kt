package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/** Hata gövdesi: { "code": ..., "message": ... }. */
@Serializable
data class ApiHatasi(val code: String, val message: String)
