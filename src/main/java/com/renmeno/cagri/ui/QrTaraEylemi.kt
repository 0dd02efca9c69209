package com.renmeno.cagri.ui

/** [AnaEtkinlik.qrTara] için bağlı işlev başvurusu. */
internal class QrTaraEylemi(
    private val alici: AnaEtkinlik,
) : () -> Unit {
    /**
     * Forwards to the bound activity with no arguments and no extra logic.
     */
    override fun invoke() {
        // The activity is held for as long as this object lives.
        alici.qrTara()
    }
}
