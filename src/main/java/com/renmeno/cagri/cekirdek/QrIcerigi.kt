package com.renmeno.cagri.cekirdek

/**
 * QR içeriği: [adres] ve [kod].
 */
data class QrIcerigi(val adres: String, val kod: String)
