package com.renmeno.cagri.platform

/** Bir kuyruk boşaltma turunun sonucu. */
enum class GonderimSonucu { BOS, TAMAM, ULASILAMADI, YETKISIZ }
