package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

/** Olay listesi gövdesi. */
@Serializable
data class OlayGovdesi(val olaylar: List<CagriOlayi>)
