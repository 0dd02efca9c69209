/*
 * A closed set of three states; only Hata carries a message.
 */
package com.renmeno.cagri.ui

/** Eşleme akışının durumu. */
sealed interface EslesmeDurumu {
    data object Bos : EslesmeDurumu
    data object Suruyor : EslesmeDurumu
    data class Hata(val mesaj: String) : EslesmeDurumu
}
