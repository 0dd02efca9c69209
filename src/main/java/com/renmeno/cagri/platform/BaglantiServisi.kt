/*
 * Runs as a foreground service that, once a pairing exists, keeps a call watcher and state
 * listener alive and launches five coroutines on one IO scope: event sending, heartbeat, command
 * polling, the pending-call sweep and notification updates. Every loop except the notification one
 * is wrapped in guvenli, which restarts it after a failure. The heartbeat and command loops
 * re-read the pairing and token on each turn and end when either is missing or the server answers
 * Yetkisiz. The static calisiyor flag is set once setup passes, and onDestroy clears it and
 * cancels the shared scope.
 */
package com.renmeno.cagri.platform

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.renmeno.cagri.ag.Yanit
import com.renmeno.cagri.cagri
import com.renmeno.cagri.cekirdek.GeriCekilme
import com.renmeno.cagri.cekirdek.NabizGovdesi
import com.renmeno.cagri.cekirdek.SaatFarki
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

/**
 * Ön planda çalışan servis: nabız, komut sorgulama, olay gönderimi ve bekleyen
 * çağrı süpürgesi döngüleriyle çağrı izleyiciyi barındırır. Eşleşme yoksa çalışmaz.
 */
class BaglantiServisi : Service() {

    /**
     * The SupervisorJob keeps one failing child, such as the unwrapped notification loop, from
     * cancelling its siblings. onDestroy cancels the whole scope.
     */
    private val kapsam = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var dinleyici: CagriDurumuDinleyici? = null
    private var izleyici: CagriIzleyici? = null
    /**
     * A non-empty list means the loops are already running, so repeated onStartCommand calls do
     * not launch duplicates.
     */
    private var isler: List<Job> = emptyList()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uygulama = cagri
        val eslesme = uygulama.ayarlar.eslesme
        try {
            // Foreground is entered before the pairing check so that a start made through
            // startForegroundService meets the platform's foreground requirement even when the
            // service stops at once.
            ServiceCompat.startForeground(
                this,
                Bildirim.BAGLANTI_ID,
                Bildirim.baglanti(
                    this,
                    Bildirim.metin(uygulama.durum.ozet.value, eslesme?.subeAdi),
                ),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } catch (e: RuntimeException) {
            Log.w(ETIKET, "Ön plana alınamadı: ${e.javaClass.simpleName}")
            stopSelf()
            return START_NOT_STICKY
        }
        if (eslesme == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        calisiyor = true

        // The watcher and listener are built once per service instance, and the listener forwards
        // each state change to the watcher's durumDegisti.
        if (izleyici == null) {
            val yeniIzleyici = CagriIzleyici(this, kapsam)
            izleyici = yeniIzleyici
            val yeniDinleyici = CagriDurumuDinleyici(this, yeniIzleyici::durumDegisti)
            // Dinleyici yalnız başarıyla başlatıldıysa tutulur.
            if (yeniDinleyici.baslat()) {
                dinleyici = yeniDinleyici
            }
        }

        if (isler.isEmpty()) {
            isler = listOf(
                kapsam.launch { guvenli("gonderim") { uygulama.gonderici.dongu() } },
                kapsam.launch { guvenli("nabiz") { nabizDongusu() } },
                kapsam.launch { guvenli("komut") { komutDongusu() } },
                kapsam.launch { guvenli("supurge") { supurgeDongusu() } },
                kapsam.launch { bildirimDongusu() },
            )
        }
        // With START_STICKY the system may recreate the service, and the recreated service runs
        // this same setup path again.
        return START_STICKY
    }

    /** Döngü başına hata yutucu: hata olursa bekleyip döngüyü yeniden başlatır. */
    private suspend fun guvenli(ad: String, govde: suspend () -> Unit) {
        // If the body returns normally, the loop ends for good, as when a loop finds no pairing.
        // Only non-cancellation exceptions cause a restart after 5 s, and cancellation is rethrown
        // so that scope cancel still stops the loop.
        while (coroutineContext.isActive) {
            try {
                govde()
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(ETIKET, "$ad döngüsü hata verdi: ${e.javaClass.simpleName}")
                delay(YENIDEN_BASLAMA_MS)
            }
        }
    }

    private suspend fun nabizDongusu() {
        val uygulama = cagri
        val pil = getSystemService(BatteryManager::class.java)
        while (coroutineContext.isActive) {
            val eslesme = uygulama.ayarlar.eslesme ?: return
            val belirtec = uygulama.kimlik.oku()
            if (belirtec == null) {
                uygulama.eslesmeIptalEdildi()
                return
            }
            val hazirlik = HazirlikOkuyucu.oku(this)
            val olaySayisi = uygulama.depo.olaySayisi()
            // A battery capacity outside 0..100 is sent as null.
            val govde = NabizGovdesi(
                olaySayisi,
                pil.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 },
                pil.isCharging,
                hazirlik.rolVar,
                hazirlik.nabizIzinleri(),
                "1.0.0",
            )
            // The send and receive times bracket the request, so SaatFarki.hesapla gets the round
            // trip around the server's clock reading.
            val gonderimAni = System.currentTimeMillis()
            when (val yanit = uygulama.istemci.nabiz(eslesme.tabanUrl, belirtec, govde)) {
                is Yanit.Tamam -> {
                    val alisAni = System.currentTimeMillis()
                    uygulama.ayarlar.saatFarkiMs =
                        SaatFarki.hesapla(gonderimAni, alisAni, yanit.veri.sunucuSaati)
                    uygulama.durum.nabizBasarili(alisAni, olaySayisi)
                    // When events are queued, the sender is woken now instead of on its own
                    // schedule.
                    if (olaySayisi > 0) {
                        uygulama.gonderici.hemenGonder()
                    }
                }
                Yanit.Yetkisiz -> {
                    uygulama.eslesmeIptalEdildi()
                    return
                }
                is Yanit.Reddedildi -> uygulama.durum.hata(yanit.mesaj)
                is Yanit.Ulasilamadi -> uygulama.durum.ulasilamadi(yanit.sebep, olaySayisi)
            }
            // Pruning runs after every reply except Yetkisiz, which has already returned. The next
            // heartbeat follows 15 s later.
            uygulama.depo.budat(System.currentTimeMillis())
            delay(NABIZ_ARALIGI_MS)
        }
    }

    private suspend fun komutDongusu() {
        val uygulama = cagri
        // This counts consecutive rejected or unreachable replies. The current value goes to
        // GeriCekilme.bekleme before the increment, so the first failure waits bekleme(0) and the
        // second bekleme(1). Any success resets it to 0.
        var hataSayisi = 0
        while (coroutineContext.isActive) {
            val eslesme = uygulama.ayarlar.eslesme ?: return
            val belirtec = uygulama.kimlik.oku() ?: return
            // This is a long poll: the server may hold the request for up to 25 seconds.
            when (val yanit = uygulama.istemci.komutAl(eslesme.tabanUrl, belirtec, KOMUT_BEKLEME_SN)) {
                is Yanit.Tamam -> {
                    hataSayisi = 0
                    // A reply without a command starts the next poll immediately.
                    val komut = yanit.veri.komut ?: continue
                    // When there is no watcher, the call is reported as not in progress.
                    val sonuc = KomutYurutucu.yurut(
                        this,
                        komut,
                        yanit.veri.sunucuSaati,
                        izleyici?.gorusmede == true,
                    )
                    Log.i(ETIKET, "Geri arama komutu: ${sonuc.durum}")
                    // Sonuç, sunucuya ulaşılamadığı sürece sınırlı sayıda yeniden gönderilir.
                    for (deneme in 0 until SONUC_DENEME) {
                        val gonderim = uygulama.istemci.komutSonucu(eslesme.tabanUrl, belirtec, komut.id, sonuc)
                        if (gonderim !is Yanit.Ulasilamadi) break
                        delay(GeriCekilme.bekleme(deneme))
                    }
                }
                Yanit.Yetkisiz -> {
                    uygulama.eslesmeIptalEdildi()
                    return
                }
                is Yanit.Reddedildi, is Yanit.Ulasilamadi -> delay(GeriCekilme.bekleme(hataSayisi++))
            }
        }
    }

    private suspend fun supurgeDongusu() {
        while (coroutineContext.isActive) {
            // The delay comes first, so the first sweep happens 30 s after launch.
            delay(SUPURGE_ARALIGI_MS)
            izleyici?.sonuclandir(System.currentTimeMillis())
        }
    }

    override fun onDestroy() {
        // The flag is cleared first so that a later baslatDene can start a fresh instance.
        // Cancelling the scope then stops every loop.
        calisiyor = false
        dinleyici?.durdur()
        dinleyici = null
        izleyici = null
        kapsam.cancel()
        super.onDestroy()
    }

    private suspend fun bildirimDongusu() {
        val uygulama = cagri
        // Each status summary is turned into notification text using the current branch name, and
        // identical consecutive texts are skipped. This loop is not wrapped in guvenli, so an
        // exception ends it.
        uygulama.durum.ozet
            .map { Bildirim.metin(it, uygulama.ayarlar.eslesme?.subeAdi) }
            .distinctUntilChanged()
            .collect { Bildirim.guncelle(this@BaglantiServisi, it) }
    }

    companion object {
        private const val ETIKET = "CtrCagri"
        private const val NABIZ_ARALIGI_MS = 15_000L
        private const val SUPURGE_ARALIGI_MS = 30_000L
        private const val YENIDEN_BASLAMA_MS = 5_000L
        private const val KOMUT_BEKLEME_SN = 25
        private const val SONUC_DENEME = 3

        /**
         * The flag is volatile so that a write made in service callbacks is visible to baslatDene
         * when it is called from another thread.
         */
        @Volatile
        var calisiyor: Boolean = false
            private set

        /** Servis zaten çalışıyorsa bir şey yapmaz. */
        fun baslatDene(context: Context) {
            if (calisiyor) return
            try {
                baslat(context)
            } catch (e: RuntimeException) {
                // Başlatma reddedilirse yalnızca kaydedilir.
                Log.w(ETIKET, "Servis başlatılamadı: ${e.javaClass.simpleName}")
            }
        }

        fun baslat(context: Context) {
            val amac = Intent(context, BaglantiServisi::class.java)
            ContextCompat.startForegroundService(context, amac)
        }

        fun durdur(context: Context) {
            // If an instance is running, stopping it leads to onDestroy, which clears calisiyor
            // and cancels the loops.
            context.stopService(Intent(context, BaglantiServisi::class.java))
        }
    }
}
