/*
 * Sealed two-case result, so a when over it needs no else branch.
 */
package com.renmeno.cagri.cekirdek

public sealed interface HedefSonucu {

    public data class Gecerli(val cevrilecek: String) : HedefSonucu

    public data class Red(val sebep: String) : HedefSonucu
}
