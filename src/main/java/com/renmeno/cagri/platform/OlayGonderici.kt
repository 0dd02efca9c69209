package com.renmeno.cagri.platform

import android.util.Log
import com.renmeno.cagri.CagriUygulamasi
import com.renmeno.cagri.ag.Yanit
import com.renmeno.cagri.cekirdek.GeriCekilme
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Kuyruktaki olaylari kasaya gonderir. Ag ulasilamadiginda olaylar kuyrukta kalir,
 * sonraki turda yeniden denenir.
 */
class OlayGonderici(private val uygulama: CagriUygulamasi) {

    private companion object {
        const val ETIKET = "CtrCagri"
        /** Bos ya da basarili turdan sonra bir sonraki denetime kadar bekleme. */
        const val BOSTA_BEKLEME_MS = 15_000L
    }

    /** Dongunun beklemesini erken bitiren uyandirma; birikmis tetikler tek tetikte birlesir. */
    private val tetik = Channel<Unit>(Channel.CONFLATED)

    /** Ayni anda yalniz tek bir bosaltmanin calismasini saglar. */
    private val kilit = Mutex()

    /** Donguyu uyandirir; baglanti servisi calismiyorsa bosaltmayi hemen baslatir. */
    fun hemenGonder() {
        tetik.trySend(Unit)
        // When the connection service is not running, the loop may not be waiting on tetik, so a
        // drain is started directly; kilit keeps it from overlapping a running one.
        if (!BaglantiServisi.calisiyor) uygulama.kapsam.launch { bosalt() }
    }

    /**
     * Kuyrugu bosaltir; ardindan bosta bekler ya da kasa ulasilamadiysa geri cekilerek
     * yeniden dener. Tetik beklemeyi erken bitirir. Yetkisizlikte durur.
     */
    suspend fun dongu() {
        var hata = 0
        while (coroutineContext.isActive) {
            val bekleme = when (bosalt()) {
                GonderimSonucu.BOS, GonderimSonucu.TAMAM -> {
                    hata = 0
                    BOSTA_BEKLEME_MS
                }
                // hata++ passes the current count first, so the first backoff uses 0 and each
                // further unreachable round raises it by one.
                GonderimSonucu.ULASILAMADI -> GeriCekilme.bekleme(hata++)
                GonderimSonucu.YETKISIZ -> return
            }
            // Timeout and trigger both just end the wait; which one happened is not used.
            withTimeoutOrNull(bekleme) { tetik.receive() }
        }
    }

    /**
     * Kuyruktaki olaylari 50'lik dilimler halinde gonderir ve islenenleri kuyruktan siler.
     * Eslesme yoksa BOS, kimlik yoksa YETKISIZ doner.
     */
    suspend fun bosalt(): GonderimSonucu = kilit.withLock {
        // Without a pairing this returns BOS, so the loop waits the idle time instead of backing
        // off.
        val eslesme = uygulama.ayarlar.eslesme ?: return GonderimSonucu.BOS
        val kimlik = uygulama.kimlik.oku() ?: return GonderimSonucu.YETKISIZ
        var gonderilen = 0
        while (true) {
            val parti = uygulama.depo.olaylariAl(50)
            if (parti.isEmpty()) break
            when (val y = uygulama.istemci.olayGonder(eslesme.tabanUrl, kimlik, parti)) {
                is Yanit.Tamam -> {
                    // Kabul edilen ve reddedilen olaylar kuyruktan silinir; red sessiz gecilmez.
                    val temizlenecek = y.veri.kabul + y.veri.red.mapNotNull { it.olayId }
                    if (y.veri.red.isNotEmpty()) {
                        Log.w(ETIKET, "Kasa ${y.veri.red.size} olayı reddetti: ${y.veri.red.first().sebep}")
                    }
                    uygulama.depo.olaylariSil(temizlenecek)
                    gonderilen += temizlenecek.size
                    // If nothing could be removed, the same batch would come back every pass, so
                    // the drain stops here instead of looping.
                    if (temizlenecek.isEmpty()) break
                }
                Yanit.Yetkisiz -> {
                    // Eslesme kasa tarafinda gecersiz: yerelden dusur.
                    uygulama.eslesmeIptalEdildi()
                    return GonderimSonucu.YETKISIZ
                }
                is Yanit.Reddedildi -> {
                    // Dilim yeniden gonderilemez; kuyruk tikanmasin diye silinir ve hata gosterilir.
                    Log.w(ETIKET, "Olay dilimi reddedildi (${y.httpKodu} ${y.hataKodu}); ${parti.size} olay düşürüldü")
                    // The whole batch is removed, and the loop goes on to the next batch.
                    uygulama.depo.olaylariSil(parti.map { it.olayId })
                    uygulama.durum.hata(y.mesaj)
                }
                is Yanit.Ulasilamadi -> {
                    // The remaining queue size is reported with the reason; the queue is left
                    // untouched for the next try.
                    uygulama.durum.ulasilamadi(y.sebep, uygulama.depo.olaySayisi())
                    return GonderimSonucu.ULASILAMADI
                }
            }
        }
        uygulama.durum.kuyruk(uygulama.depo.olaySayisi())
        // gonderilen also counts rejected events removed from the queue, so TAMAM means something
        // left the queue, not that all of it was accepted.
        return if (gonderilen == 0) GonderimSonucu.BOS else GonderimSonucu.TAMAM
    }
}
