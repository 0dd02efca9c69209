/*
 * Forwards the three pairing strings, unchanged and in the same order, to AnaEtkinlik.eslestir on
 * the held receiver.
 */
package com.renmeno.cagri.ui

/** [AnaEtkinlik.eslestir] için bağlı işlev başvurusu. */
internal class EslestirEylemi(
    private val alici: AnaEtkinlik,
) : (String, String, String) -> Unit {
    override fun invoke(taban: String, kod: String, ad: String) {
        alici.eslestir(taban, kod, ad)
    }
}
