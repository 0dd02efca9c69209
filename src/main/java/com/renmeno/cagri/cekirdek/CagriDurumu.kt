package com.renmeno.cagri.cekirdek

/** Çağrının durumu. */
enum class CagriDurumu {
    /** Çağrı yok. */
    BOSTA,

    /** Çağrı çalıyor. */
    CALIYOR,

    /** Çağrı açık. */
    ACIK,
}
