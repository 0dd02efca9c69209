package com.renmeno.cagri.ui

import com.renmeno.cagri.veri.GecmisCagri

/** Verilen konumdaki geçmiş öğesinin içerik türünü üretir. */
class GecmisIcerikTuru(
    private val contentType: (GecmisCagri) -> Any?,
    private val items: List<GecmisCagri>,
) : (Int) -> Any? {
    /**
     * The index must be within items; otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
