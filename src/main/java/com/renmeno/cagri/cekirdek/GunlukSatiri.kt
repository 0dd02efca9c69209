/*
 * Plain data record; numaraAnahtari may be null, and every other field is required.
 */
package com.renmeno.cagri.cekirdek

public data class GunlukSatiri(
    val numaraAnahtari: String?,
    val zamanMs: Long,
    val tur: GunlukTuru,
    val sureSn: Long,
)
