/*
 * Builds the main Compose screen of the call app: a scrolling list of cards for phone readiness,
 * pairing or connection status, and recent call history, followed by a fixed note. Readiness, the
 * pairing record and its cancel flag are read once and re-read only when the caller changes
 * `yenileme`. Live connection data comes from `cagri.durum.ozet`. History is re-read off the main
 * thread when `yenileme`, the last heartbeat or the queue size changes. Every user action goes
 * through the `CagriEylemleri` callbacks passed in; the screen itself only holds text-field and
 * dialog state.
 */
package com.renmeno.cagri.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.renmeno.cagri.cagri
import com.renmeno.cagri.cekirdek.CagriSonucu
import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.QrIcerigi
import com.renmeno.cagri.cekirdek.Sunum
import com.renmeno.cagri.platform.BaglantiOzeti
import com.renmeno.cagri.platform.Hazirlik
import com.renmeno.cagri.platform.HazirlikOkuyucu
import com.renmeno.cagri.veri.Eslesme
import com.renmeno.cagri.veri.GecmisCagri

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val SON_CAGRI = 30

/**
 * Both formatters capture the system default zone when the file's top-level values are first
 * initialized, so timestamps are shown in that zone from then on.
 */
private val SAAT_SN = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
private val SAAT_DK = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault())

/**
 * Kartlar: hazırlık (Platform'dan), eşleşme, bağlantı + nabız durumu, son çağrılar.
 */
@Composable
fun CagriEkrani(eylemler: CagriEylemleri, yenileme: Int, qr: QrIcerigi?, eslesmeDurumu: EslesmeDurumu) {
    val context = LocalContext.current
    val cagri = context.cagri
    // `remember(yenileme)` keeps the readiness snapshot until the caller passes a new `yenileme`,
    // for example 3 then 4, which runs `HazirlikOkuyucu.oku` again; permission or role changes
    // made elsewhere stay invisible until then.
    val hazirlik = remember(yenileme) { HazirlikOkuyucu.oku(context) }

    // The pairing record and cancel flag are also snapshots keyed on `yenileme`, so a new or
    // removed pairing only switches cards after the caller bumps the counter.
    val eslesme = remember(yenileme) { cagri.ayarlar.eslesme }
    val iptalEdildi = remember(yenileme) { cagri.ayarlar.eslesmeIptalEdildi }

    // Collection follows the lifecycle, so the summary stops updating while the screen is not at
    // least started.
    val ozet by cagri.durum.ozet.collectAsStateWithLifecycle()
    // Son çağrılar; yenileme, nabız ya da kuyruk değişince yeniden okunur.
    val gecmis by produceState(emptyList<GecmisCagri>(), yenileme, ozet.sonNabizAt, ozet.kuyruk) {
        // `produceState` restarts this block whenever any of its keys changes. Until the first
        // read finishes, the list is empty, so the "no records" line can flash briefly.
        value = withContext(Dispatchers.IO, GecmisOkuyucu(cagri))
    }

    Scaffold { ic ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(ic)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Text("CTR Çağrı", style = MaterialTheme.typography.headlineSmall) }

            item { HazirlikKarti(hazirlik, eylemler) }

            item {
                // With no pairing the pairing card is shown; the cancel notice combines the stored
                // flag with the live one from `ozet`, so a cancellation seen by the connection
                // appears without waiting for `yenileme`.
                if (eslesme == null) {
                    EslestirmeKarti(
                        eylemleri = eylemler,
                        icerigi = qr,
                        durumu = eslesmeDurumu,
                        iptalEdildi = iptalEdildi || ozet.iptalEdildi,
                        sonAd = cagri.ayarlar.sonCihazAdi,
                    )
                } else {
                    BaglantiKarti(eslesme, ozet, eylemler)
                }
            }

            // History is shown only for a paired phone.
            if (eslesme != null) {
                item { Text("Son çağrılar", style = MaterialTheme.typography.titleMedium) }
                if (gecmis.isEmpty()) {
                    item { Text("Henüz çağrı kaydı yok.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                // `cagriId` is the lazy-list key, so it must be unique within `gecmis`; LazyColumn
                // rejects a key used twice.
                items(gecmis, key = { it.cagriId }) { GecmisSatiri(it) }
            }

            item {
                Text(
                    "Bu uygulama yalnızca GELEN çağrıyı işaretler; çağrıyı alan telefon hiç uyandırılmaz " +
                        "(parlamama modu). Kasa kapalıyken de arama devam eder, işaretleme sıraya alınıp " +
                        "kasa açılınca aynı çağrıyı bulur.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Shared card frame: bold title, then the caller's content in a column with 8 dp spacing.
 */
@Composable
private fun Kart(baslik: String, icerik: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(baslik, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            icerik()
        }
    }
}

/**
 * A finished item shows only a check mark and its name; the explanation and action button appear
 * only while `tamam` is false.
 */
@Composable
private fun HazirlikSatiri(ad: String, tamam: Boolean, aciklama: String, eylemAdi: String, eylem: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                (if (tamam) "✓ " else "✗ ") + ad,
                fontWeight = FontWeight.SemiBold,
                color = if (tamam) Yesil else MaterialTheme.colorScheme.error,
            )
            if (!tamam) Text(aciklama, style = MaterialTheme.typography.bodySmall)
        }
        if (!tamam) Button(onClick = eylem) { Text(eylemAdi) }
    }
}

@Composable
private fun HazirlikKarti(hazirlik: Hazirlik, eylemleri: CagriEylemleri) {
    Kart("Telefon hazırlığı") {
        // When the role cannot be used at all there is nothing to request, so only the error text
        // is shown and the role row is skipped.
        if (!hazirlik.rolKullanilabilir) {
            // Rol yoksa yapılacak tek şey bildirmek.
            Text(
                "Bu telefonda arayan kimliği rolü yok; gelen numara alınamaz.",
                color = MaterialTheme.colorScheme.error,
            )
        } else {
            HazirlikSatiri(
                ad = "Arayan kimliği uygulaması",
                tamam = hazirlik.rolVar,
                aciklama = "Gelen numarayı görmek için CTR Çağrı seçilmeli.",
                eylemAdi = "Seç",
                eylem = eylemleri.roluIste,
            )
        }
        // `izinler` maps permission names to granted flags; keeping the false entries gives the
        // missing ones. For example, READ_CONTACTS=false and CALL_PHONE=true yields "Eksik:
        // Rehber". Names with no entry in `IZIN_ADI` are shown as they are.
        val eksikIzinler = hazirlik.izinler.filter { !it.value }.keys
        HazirlikSatiri(
            ad = "İzinler",
            tamam = eksikIzinler.isEmpty(),
            aciklama = "Eksik: " + eksikIzinler.joinToString { IZIN_ADI[it] ?: it },
            eylemAdi = "İzin ver",
            eylem = eylemleri.izinleriIste,
        )
        // A link to the app settings is offered next to the request button whenever anything is
        // missing.
        if (eksikIzinler.isNotEmpty()) {
            TextButton(onClick = eylemleri.uygulamaAyarlari) {
                Text("İzni sistem ayarlarından ver", style = MaterialTheme.typography.bodySmall)
            }
        }
        HazirlikSatiri(
            ad = "Pil kısıtlaması kapalı",
            tamam = hazirlik.pilMuaf,
            aciklama = "Telefon uykudayken de kasaya bağlı kalsın.",
            eylemAdi = "Kaldır",
            eylem = eylemleri.pilMuafiyeti,
        )
    }
}

/**
 * Keys must match the keys in `hazirlik.izinler` exactly for a friendly name to be used.
 */
private val IZIN_ADI = mapOf(
    "READ_PHONE_STATE" to "Telefon durumu",
    "READ_CALL_LOG" to "Çağrı günlüğü",
    "READ_CONTACTS" to "Rehber",
    "CALL_PHONE" to "Arama",
    "POST_NOTIFICATIONS" to "Bildirim",
)

@Composable
private fun EslestirmeKarti(
    eylemleri: CagriEylemleri,
    icerigi: QrIcerigi?,
    durumu: EslesmeDurumu,
    iptalEdildi: Boolean,
    sonAd: String?,
) {
    // QR'dan gelen değerler alanlara dolar; alanlar elle de düzeltilebilir.
    var adres by remember(icerigi) { mutableStateOf(icerigi?.adres.orEmpty()) }
    // Address and code are keyed on `icerigi`, so a new QR scan overwrites any manual edits. The
    // device name is saveable and not keyed, so it survives rotation, and later changes to `sonAd`
    // do not replace it.
    var kod by remember(icerigi) { mutableStateOf(icerigi?.kod.orEmpty()) }
    // Falls back to the device model when no earlier name was stored.
    var cihazAdi by rememberSaveable { mutableStateOf(sonAd ?: Build.MODEL) }

    Kart("Kasaya bağlan") {
        if (iptalEdildi) {
            Text(
                "Bu telefonun eşleşmesi kasada kaldırıldı. Kasada yeni kod üretip yeniden bağlayın.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        Text(
            "Kasada: Ayarlar → Sistem → Android Telefon → “Telefon eşleştir”. " +
                "Çıkan QR’ı okutun ya da adresi ve kodu yazın.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(onClick = eylemleri.qrTara, modifier = Modifier.fillMaxWidth()) { Text("QR kod tara") }

        OutlinedTextField(
            value = adres,
            onValueChange = { adres = it.trim() },
            label = { Text("Kasa adresi") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = kod,
            onValueChange = { kod = it.filter { c -> c in '0'..'9' }.take(6) },
            label = { Text("Eşleştirme kodu (6 hane)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = cihazAdi,
            onValueChange = { cihazAdi = it.take(60) },
            label = { Text("Bu cihaza ad") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        when (durumu) {
            // The idle state adds no line.
            EslesmeDurumu.Bos -> Unit
            EslesmeDurumu.Suruyor -> Text("Kasaya bağlanılıyor…")
            is EslesmeDurumu.Hata -> Text(durumu.mesaj, color = MaterialTheme.colorScheme.error)
        }

        // The button sends the field values exactly as shown.
        Button(
            onClick = { eylemleri.eslestir(adres, kod, cihazAdi) },
            modifier = Modifier.fillMaxWidth(),
            // 6 hane + dolu adres olmadan deneme yok.
            enabled = durumu != EslesmeDurumu.Suruyor && kod.length == 6 && adres.isNotBlank(),
        ) { Text("Eşleştir") }
    }
}

@Composable
private fun BaglantiKarti(eslesme: Eslesme, ozet: BaglantiOzeti, eylemleri: CagriEylemleri) {
    // Plain `remember`, so an open confirmation closes after a configuration change.
    var kaldirDialog by remember { mutableStateOf(false) }

    Kart("Kasa bağlantısı") {
        // A blank branch name is shown as "Kasa".
        Text(eslesme.subeAdi.ifBlank { "Kasa" }, fontWeight = FontWeight.Bold)
        Text(eslesme.tabanUrl + " · " + eslesme.cihazAdi, style = MaterialTheme.typography.bodySmall)

        Text(
            if (ozet.bagli) "● Bağlı" else "● Kasaya ulaşılamıyor",
            color = if (ozet.bagli) Yesil else MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold,
        )
        // `sonNabizAt` is in epoch milliseconds; when it is null the heartbeat line is omitted.
        ozet.sonNabizAt?.let {
            Text("Son nabız " + SAAT_SN.format(Instant.ofEpochMilli(it)), style = MaterialTheme.typography.bodySmall)
        }
        // Shown only when at least one event is queued.
        if (ozet.kuyruk > 0) {
            Text("${ozet.kuyruk} çağrı olayı gönderilmeyi bekliyor.", style = MaterialTheme.typography.bodySmall)
        }
        ozet.sonHata?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        OutlinedButton(onClick = { kaldirDialog = true }) { Text("Kaldır") }
    }

    // Kaldırmadan önce onay istenir.
    if (kaldirDialog) {
        // Confirming closes the dialog before calling `eslesmeyiKaldir`. Tapping outside or
        // "Vazgeç" only closes it.
        AlertDialog(
            onDismissRequest = { kaldirDialog = false },
            title = { Text("Eşleşmeyi kaldır?") },
            text = { Text("Bu cihaz kasadaki listeden de çıkar; geri bağlamak için kasadan yeni kod üretmek gerekir.") },
            confirmButton = {
                TextButton(onClick = { kaldirDialog = false; eylemleri.eslesmeyiKaldir() }) { Text("Kaldır") }
            },
            dismissButton = { TextButton(onClick = { kaldirDialog = false }) { Text("Vazgeç") } },
        )
    }
}

/**
 * Used only when the call has no number, to label it by its presentation type.
 */
private fun sunumAdi(s: Sunum) = when (s) {
    Sunum.NORMAL -> "Numara yok"
    Sunum.GIZLI -> "Gizli numara"
    Sunum.ANKESORLU -> "Ankesörlü telefon"
    Sunum.BILINMIYOR, Sunum.ULASILAMAZ -> "Numara yok"
}

/**
 * A call with no result yet is labelled "Çalıyor".
 */
private fun sonucAdi(s: CagriSonucu?) = when (s) {
    CagriSonucu.CEVAPLANDI -> "Cevaplandı"
    CagriSonucu.CEVAPSIZ -> "Cevapsız"
    CagriSonucu.REDDEDILDI -> "Reddedildi"
    CagriSonucu.ENGELLENDI -> "Engellendi"
    CagriSonucu.SESLI_MESAJ -> "Sesli mesaj"
    CagriSonucu.BASKA_CIHAZDA -> "Başka cihazda"
    CagriSonucu.GIDEN -> "Giden"
    CagriSonucu.BELIRSIZ -> "Belirsiz"
    null -> "Çalıyor"
}

@Composable
internal fun GecmisSatiri(cagri: GecmisCagri) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The number is preferred; without one, the presentation label is shown.
            Text(cagri.numara ?: sunumAdi(cagri.sunum), fontWeight = FontWeight.SemiBold)
            // Start time as day.month hours:minutes; every direction other than GIDEN is labelled
            // incoming.
            Text(
                SAAT_DK.format(Instant.ofEpochMilli(cagri.basladiMs)) +
                    (if (cagri.yon == CagriYonu.GIDEN) " · Giden" else " · Gelen"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Cevapsız/Reddedildi kırmızı tonda.
        val sorunlu = cagri.sonuc == CagriSonucu.CEVAPSIZ || cagri.sonuc == CagriSonucu.REDDEDILDI
        // Missed and rejected results use the error colour; all others use the normal surface text
        // colour.
        Text(
            sonucAdi(cagri.sonuc),
            color = if (sorunlu) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
    }
}
