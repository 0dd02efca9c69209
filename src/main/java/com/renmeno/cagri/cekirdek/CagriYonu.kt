package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/** Arama yönü. */
@Serializable
enum class CagriYonu { GELEN, GIDEN, BILINMIYOR }
