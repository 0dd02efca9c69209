package com.renmeno.cagri.ui

/** Her öğe için null döndüren varsayılan işlev. */
object BosIcerikTuru : (Any?) -> Nothing? {
    /**
     * Always returns null, so items get no distinct content type.
     */
    override fun invoke(oge: Any?): Nothing? = null
}
