package com.renmeno.cagri.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Bağlantı durumunu (bağlı mı / son başarılı nabız / kuyruk / son hata / eşleşme iptali)
 * gözlenebilir bir akış olarak sunar.
 */
class BaglantiDurumu {

    private val deger = MutableStateFlow(BaglantiOzeti())
    val ozet: StateFlow<BaglantiOzeti> = deger.asStateFlow()

    /**
     * A successful heartbeat clears any error and the cancellation flag. update retries
     * atomically, so concurrent calls never lose each other's fields.
     */
    fun nabizBasarili(an: Long, kuyruk: Int) =
        deger.update { it.copy(bagli = true, sonNabizAt = an, kuyruk = kuyruk, sonHata = null, iptalEdildi = false) }

    /**
     * sonNabizAt is kept, so the last successful time stays visible while offline.
     */
    fun ulasilamadi(sebep: String, kuyruk: Int) =
        deger.update { it.copy(bagli = false, sonHata = "Kasaya ulaşılamıyor ($sebep).", kuyruk = kuyruk) }

    fun hata(mesaj: String) = deger.update { it.copy(sonHata = mesaj) }

    fun kuyruk(sayi: Int) = deger.update { it.copy(kuyruk = sayi) }

    /** Eşleşme kasada kaldırıldığında bağlantıyı kesik ve iptal edilmiş olarak işaretler. */
    fun iptal() = deger.update {
        // iptalEdildi stays true until the next successful heartbeat.
        it.copy(bagli = false, iptalEdildi = true, sonHata = "Eşleşme kasada kaldırıldı.")
    }
}
