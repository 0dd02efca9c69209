package com.renmeno.cagri.cekirdek

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sonucun nereden geldiği. */
@Serializable
enum class SonucKaynagi {
    /** Cihaz günlüğünden. */
    @SerialName("gunluk") GUNLUK,

    /** Varlık durumundan türetildi. */
    @SerialName("durum") DURUM,

    /** Hiçbir kanıt yok. */
    @SerialName("yok") YOK,
}
