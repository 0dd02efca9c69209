/*
 * Holds the app-wide components. The ones that need a Context are built in onCreate and the rest
 * at construction, and any Context reaches them through the cagri extension. eslesmeIptalEdildi
 * uses several of them together to undo a pairing.
 */
package com.renmeno.cagri

import android.app.Application
import android.content.Context

import com.renmeno.cagri.ag.KasaIstemcisi
import com.renmeno.cagri.platform.BaglantiDurumu
import com.renmeno.cagri.platform.BaglantiServisi
import com.renmeno.cagri.platform.Bildirim
import com.renmeno.cagri.platform.OlayGonderici
import com.renmeno.cagri.veri.Ayarlar
import com.renmeno.cagri.veri.CagriDeposu
import com.renmeno.cagri.veri.KimlikKasasi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Uygulama genelindeki bileşenleri (ayarlar, kimlik, depo, istemci, bağlantı durumu) tutar.
 */
class CagriUygulamasi : Application() {

    /**
     * These four need a Context, so they stay unset until onCreate. Reading one earlier throws
     * UninitializedPropertyAccessException, and private set keeps assignment inside this class.
     */
    lateinit var ayarlar: Ayarlar
        private set
    lateinit var kimlik: KimlikKasasi
        private set
    lateinit var depo: CagriDeposu
        private set
    lateinit var gonderici: OlayGonderici
        private set

    val istemci = KasaIstemcisi()
    val durum = BaglantiDurumu()
    /**
     * SupervisorJob lets one failed coroutine end without cancelling its siblings, and
     * Dispatchers.IO suits blocking work such as KasaIstemcisi calls.
     */
    val kapsam = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        ayarlar = Ayarlar(this)
        kimlik = KimlikKasasi(this)
        depo = CagriDeposu(this)
        gonderici = OlayGonderici(this)
        Bildirim.kanallariOlustur(this)
    }

    /**
     * Eşleşme iptal edildi; kimliği ve eşleşmeyi siler, durumu iptal eder, bildirim verir
     * ve bağlantı servisini durdurur.
     */
    fun eslesmeIptalEdildi() {
        kimlik.sil()
        ayarlar.eslesmeSil()
        ayarlar.eslesmeIptalEdildi = true
        durum.iptal()
        Bildirim.eslesmeIptal(this)
        BaglantiServisi.durdur(this)
    }
}

/**
 * Works from any Context because it goes through applicationContext. The cast throws
 * ClassCastException unless the running Application is CagriUygulamasi.
 */
val Context.cagri: CagriUygulamasi get() = applicationContext as CagriUygulamasi
