package com.renmeno.cagri.ui

/**
 * Ekrandan tetiklenebilen eylemleri bir arada tutar.
 */
class CagriEylemleri(
    val izinleriIste: () -> Unit,
    val roluIste: () -> Unit,
    val pilMuafiyeti: () -> Unit,
    val uygulamaAyarlari: () -> Unit,
    val qrTara: () -> Unit,
    val eslestir: (String, String, String) -> Unit,
    val eslesmeyiKaldir: () -> Unit,
)
