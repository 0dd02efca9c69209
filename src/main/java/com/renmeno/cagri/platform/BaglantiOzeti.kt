/*
 * Immutable connection snapshot whose defaults mean disconnected, zero kuyruk, no recorded error
 * and not cancelled.
 */
package com.renmeno.cagri.platform

data class BaglantiOzeti(
    val bagli: Boolean = false,
    val sonNabizAt: Long? = null,
    val kuyruk: Int = 0,
    val sonHata: String? = null,
    val iptalEdildi: Boolean = false,
)
