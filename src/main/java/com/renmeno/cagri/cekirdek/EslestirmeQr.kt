/*
 * Parses QR text after trimming it, and gives back both captured groups as a QrIcerigi, or null if
 * the whole text does not match.
 */
package com.renmeno.cagri.cekirdek

public object EslestirmeQr {

    /**
     * Anchored at both ends: group one is 1 to 64 characters with no & or whitespace, and group
     * two is exactly six digits.
     */
    private val DESEN = Regex("^ctrcagri://esles\\?a=([^&\\s]{1,64})&k=(\\d{6})$")

    public fun coz(metin: String): QrIcerigi? {
        val eslesme = DESEN.matchEntire(metin.trim()) ?: return null
        return QrIcerigi(eslesme.groupValues[1], eslesme.groupValues[2])
    }
}
