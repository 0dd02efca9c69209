/*
 * Serializable status enum whose serialized values come from @SerialName, so HEDEF_REDDEDILDI is
 * written as hedef-reddedildi and renaming a constant leaves the serialized text unchanged.
 */
package com.renmeno.cagri.cekirdek

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class KomutDurumu {

    @SerialName("cevriliyor")
    CEVRILIYOR,

    @SerialName("mesgul")
    MESGUL,

    @SerialName("hedef-reddedildi")
    HEDEF_REDDEDILDI,

    @SerialName("izin-yok")
    IZIN_YOK,

    @SerialName("hata")
    HATA,
}
