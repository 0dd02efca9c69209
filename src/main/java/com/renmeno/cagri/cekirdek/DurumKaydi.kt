package com.renmeno.cagri.cekirdek

/** Zaman damgalı bir durum gözlemi. */
data class DurumKaydi(val durum: CagriDurumu, val zamanMs: Long)
