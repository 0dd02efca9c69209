package com.renmeno.cagri.cekirdek

/** AdresDenetimi sonucu. */
sealed interface AdresSonucu {
    /** [tabanUrl] yalnız özel/yerel bir IPv4'e işaret eder, sonunda '/' vardır. */
    data class Gecerli(val tabanUrl: String) : AdresSonucu
    /**
     * sebep is a Turkish message meant to be shown to the user.
     */
    data class Red(val sebep: String) : AdresSonucu
}
