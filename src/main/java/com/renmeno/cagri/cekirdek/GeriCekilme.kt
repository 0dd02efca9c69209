/*
 * Maps a retry count to a delay from a fixed table, clamping out-of-range counts: 3 gives 30_000,
 * 9 gives 60_000 and -1 gives 2_000.
 */
package com.renmeno.cagri.cekirdek

public object GeriCekilme {

    private val ADIMLAR = longArrayOf(2_000, 5_000, 15_000, 30_000, 60_000)

    public fun bekleme(deneme: Int): Long = ADIMLAR[deneme.coerceIn(0, ADIMLAR.lastIndex)]
}
