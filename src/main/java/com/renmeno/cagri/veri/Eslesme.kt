/*
 * Immutable value holding tabanUrl, cihazId, subeAdi and cihazAdi, compared by value.
 */
package com.renmeno.cagri.veri

data class Eslesme(val tabanUrl: String, val cihazId: String, val subeAdi: String, val cihazAdi: String)
