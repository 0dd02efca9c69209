/*
 * Defines two client event kinds; JSON uses each @SerialName string, not the constant name.
 */
package com.renmeno.cagri.cekirdek

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** İstemcinin bildirdiği olay türü. */
@Serializable
enum class OlayTuru {
    @SerialName("caliyor") CALIYOR,
    @SerialName("sonuc") SONUC
}
