package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/**
 * Çağrının sunum biçimi.
 */
@Serializable
enum class Sunum { NORMAL, GIZLI, BILINMIYOR, ANKESORLU, ULASILAMAZ }
