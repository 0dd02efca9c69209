package com.renmeno.cagri.ui

import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.renmeno.cagri.ag.Yanit
import com.renmeno.cagri.cekirdek.AdresDenetimi
import com.renmeno.cagri.cekirdek.AdresSonucu
import com.renmeno.cagri.cekirdek.EslestirmeQr
import com.renmeno.cagri.cekirdek.QrIcerigi
import com.renmeno.cagri.cagri
import com.renmeno.cagri.platform.BaglantiServisi
import com.renmeno.cagri.platform.HazirlikOkuyucu
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Çağrı uygulamasının ana ekranı: hazırlık maddelerini (izinler, rol, pil muafiyeti), QR ya da
 * elle eşleştirmeyi ve eşleşmeyi kaldırmayı yönetir.
 */
class AnaEtkinlik : ComponentActivity() {

    /** Ekran yenileme sayacı: her izin sonucu / ayara dönüş / eşleme eylemi artırır → yeniden okuma. */
    private var yenileme by mutableIntStateOf(0)

    /** Son okunan QR eşleştirme içeriği. */
    private var qrIcerigi by mutableStateOf<QrIcerigi?>(null)

    private var eslesmeDurumu by mutableStateOf<EslesmeDurumu>(EslesmeDurumu.Bos)

    private val izinIste = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The result map is ignored. Granted state is read back from the system on the next
        // refresh instead.
        yenile() // izin penceresi sonucu ne olursa olsun ekranı yeniden oku
    }

    /** Pil/rol istemi ayrı bir sistem ekranı açar — döndüğünde sonucu oradan alınamaz, yeniden oku. */
    private val ayardanDon = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        yenile()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val eylemleri = CagriEylemleri(
            izinleriIste = { izinIste.launch(HazirlikOkuyucu.GEREKLI_IZINLER.toTypedArray()) },
            roluIste = { roluIste() },
            pilMuafiyeti = {
                ayardanDon.launch(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName"),
                    ),
                )
            },
            uygulamaAyarlari = {
                ayardanDon.launch(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null),
                    ),
                )
            },
            qrTara = { qrTara() },
            eslestir = { adres, kod, cihazAdi -> eslestir(adres, kod, cihazAdi) },
            eslesmeyiKaldir = { eslesmeyiKaldir() },
        )
        setContent {
            CagriTemasi {
                CagriEkrani(eylemleri, yenileme, qrIcerigi, eslesmeDurumu)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reading on every resume also picks up changes the user made in system settings
        // outside this app's prompts.
        yenile()
        // The calisiyor guard keeps a second start from being issued when the service is already
        // up.
        // Eşleşme varsa ve bağlantı servisi çalışmıyorsa başlat.
        if (cagri.ayarlar.eslesme != null && !BaglantiServisi.calisiyor) BaglantiServisi.baslat(this)
    }

    /**
     * Only the counter's change matters. Compose recomposes the screen, which re-reads readiness
     * state.
     */
    private fun yenile() {
        yenileme += 1
    }

    /**
     * Arayan kimliği (çağrı süzme) rolünü ister. Rol zaten tutuluyorsa yalnızca ekranı yeniler;
     * cihazda bu rol yoksa kullanıcıya söyler.
     */
    internal fun roluIste() {
        val rm = getSystemService(RoleManager::class.java)
        // Without this check, the role request intent would target a role the device does not
        // offer.
        if (!rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
            Toast.makeText(this, "Bu telefonda arayan kimliği rolü yok.", Toast.LENGTH_LONG).show()
            return
        }
        // If the role is already held, no system prompt is opened; only the screen is re-read.
        if (rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
            yenile()
            return
        }
        ayardanDon.launch(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING))
    }

    /**
     * Kod tarayıcıyla eşleştirme QR'ını okur; geçerliyse içeriği ekrana verir, değilse kullanıcıyı
     * uyarır.
     */
    internal fun qrTara() {
        val secenek = GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        GmsBarcodeScanning.getClient(this, secenek).startScan()
            .addOnSuccessListener { barkod ->
                val icerik = barkod.rawValue?.let { EslestirmeQr.coz(it) }
                if (icerik == null) {
                    Toast.makeText(this, "Bu QR bir CTR Çağrı eşleştirme kodu değil.", Toast.LENGTH_LONG).show()
                } else {
                    qrIcerigi = icerik
                    // A newly read code clears any error left from an earlier failed attempt.
                    eslesmeDurumu = EslesmeDurumu.Bos
                }
            }
            .addOnFailureListener {
                Toast.makeText(this, "QR okunamadı — adresi ve kodu elle yazın.", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Eşleşmeyi kurar: adresi ve kodu denetler, kasayla eşleşmeyi arka planda yapar; başarıda
     * eşleşmeyi kaydedip bağlantı servisini başlatır, hatada durumu ekranda gösterir.
     */
    internal fun eslestir(adresHam: String, kodHam: String, cihazAdiHam: String) {
        val tabanUrl = when (val sonuc = AdresDenetimi.denetle(adresHam)) {
            is AdresSonucu.Red -> {
                // A rejected address returns before the code is checked, so only the first problem
                // is shown.
                eslesmeDurumu = EslesmeDurumu.Hata(sonuc.sebep)
                return
            }
            is AdresSonucu.Gecerli -> sonuc.tabanUrl
        }
        val kod = kodHam.trim()
        // The explicit '0'..'9' range accepts only ASCII digits, unlike isDigit, which also passes
        // other scripts' digits. A code that is empty after trimming fails the length check.
        if (kod.length != KOD_HANE || kod.any { it !in '0'..'9' }) {
            eslesmeDurumu = EslesmeDurumu.Hata("Eşleştirme kodu 6 hane olmalı.")
            return
        }
        // A blank name falls back to the device model. Any name is then cut to AD_SINIRI
        // characters, so a 75-character entry keeps its first 60.
        val cihazAdi = cihazAdiHam.trim().ifEmpty { Build.MODEL }.take(AD_SINIRI)
        // This is set before launching, so the screen shows progress while the request is in
        // flight. Every reply branch below replaces it.
        eslesmeDurumu = EslesmeDurumu.Suruyor
        lifecycleScope.launch {
            // The timestamp is taken before the network call, so the saved pairing records when
            // the attempt started, not when the reply arrived.
            val zaman = System.currentTimeMillis()
            val yanit = withContext(
                Dispatchers.IO,
                EslesmeIstegiGonderici(cagri, tabanUrl, kod, cihazAdi),
            )
            when (yanit) {
                is Yanit.Tamam -> {
                    // The pairing is saved off the main thread, and only after it finishes are the
                    // state cleared and the service started. This way the service never starts
                    // before the pairing exists.
                    withContext(
                        Dispatchers.IO,
                        EslesmeKaydedici(cagri, yanit, tabanUrl, cihazAdi, zaman),
                    )
                    eslesmeDurumu = EslesmeDurumu.Bos
                    // The QR content is cleared only on success, so after a failure the user can
                    // retry with the same code.
                    qrIcerigi = null
                    BaglantiServisi.baslat(this@AnaEtkinlik)
                    Toast.makeText(this@AnaEtkinlik, "Kasaya bağlandı: ${yanit.veri.subeAdi}", Toast.LENGTH_LONG).show()
                    yenile()
                }
                is Yanit.Reddedildi -> {
                    eslesmeDurumu = EslesmeDurumu.Hata(yanit.mesaj)
                }
                is Yanit.Ulasilamadi -> {
                    // The reason from the unreachable reply is embedded in the message, alongside
                    // network and address hints.
                    eslesmeDurumu = EslesmeDurumu.Hata(
                        "Kasaya ulaşılamadı (${yanit.sebep}). Telefon kasayla aynı Wi-Fi’de mi, " +
                            "adres doğru mu, CTR POS açık mı?",
                    )
                }
                Yanit.Yetkisiz -> {
                    eslesmeDurumu = EslesmeDurumu.Hata("Kasa eşleşmeyi reddetti.")
                }
            }
        }
    }

    /**
     * Eşleşmeyi kaldırır: bağlantı servisini durdurur, cihaz kimliğini ve eşleşme ayarlarını
     * arka planda siler, sonra ekranı yeniler.
     */
    internal fun eslesmeyiKaldir() {
        // The service is stopped on the main thread before the background deletion starts. The
        // screen refreshes only after both deletions have completed.
        BaglantiServisi.durdur(this)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                cagri.kimlik.sil()
                cagri.ayarlar.eslesmeSil()
            }
            yenile()
        }
    }

    private companion object {
        /** Cihaz adının üst sınırı (karakter). */
        const val AD_SINIRI = 60

        /** Eşleştirme kodunun hane sayısı. */
        const val KOD_HANE = 6
    }
}
