package com.renmeno.cagri.veri

import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.Sunum

/** Kaydedilen açık çağrı. */
data class AcikCagri(
    val cagriId: String,
    val yon: CagriYonu,
    val sunum: Sunum,
    val numara: String?,
    val hat: String?,
    val basladiYerelMs: Long,
    val kasaFarkiMs: Long,
)
