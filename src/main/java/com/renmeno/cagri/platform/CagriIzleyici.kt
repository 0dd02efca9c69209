/*
 * Tracks call-state changes with timestamps and turns each finished open call into a SONUC event.
 * On CALIYOR it registers a numberless incoming call if the screening service has not already
 * recorded one near that moment. On BOSTA it schedules sonuclandir after a short wait. sonuclandir
 * gives each open call the first later BOSTA as its end, prefers a call-log row for the result and
 * otherwise infers it from the state window. It then queues the event, writes history, deletes the
 * open call and triggers sending. The CALIYOR check-and-register and a resolution pass both hold
 * kilit, so they do not run at the same time.
 */
package com.renmeno.cagri.platform

import android.Manifest
import android.content.Context
import android.provider.CallLog
import com.renmeno.cagri.cagri
import com.renmeno.cagri.cekirdek.CagriDurumu
import com.renmeno.cagri.cekirdek.CagriOlayi
import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.DurumGecisi
import com.renmeno.cagri.cekirdek.DurumKaydi
import com.renmeno.cagri.cekirdek.GunlukSatiri
import com.renmeno.cagri.cekirdek.GunlukTuru
import com.renmeno.cagri.cekirdek.NumaraAnahtari
import com.renmeno.cagri.cekirdek.OlayTuru
import com.renmeno.cagri.cekirdek.SonucCikarimi
import com.renmeno.cagri.cekirdek.SonucKaynagi
import com.renmeno.cagri.cekirdek.Sunum
import com.renmeno.cagri.veri.AcikCagri
import com.renmeno.cagri.veri.GecmisCagri
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Çağrı durumlarını zamanlarıyla tutar; süzme servisinin kaydetmediği çalan çağrıyı kaydeder ve
 * biten açık çağrılara çağrı günlüğünden, yoksa durumlardan sonuç verir.
 */
class CagriIzleyici(private val context: Context, private val kapsam: CoroutineScope) {

    /**
     * Appended from the listener callback and read inside coroutines. Copy-on-write iteration
     * works on a snapshot, so an append during sonuclandir does not disturb the loop.
     */
    private val kayitlar = CopyOnWriteArrayList<DurumKaydi>()
    private val kilit = Mutex()

    /** Telefon açıkken (görüşmede) true. */
    @Volatile
    var gorusmede: Boolean = false
        private set

    fun durumDegisti(durum: CagriDurumu) {
        // The time is taken once, so the state record and a CALIYOR fallback registration share
        // the same moment.
        val an = System.currentTimeMillis()
        kayitlar.add(DurumKaydi(durum, an))
        // Any state other than ACIK clears the flag.
        gorusmede = durum == CagriDurumu.ACIK
        when (durum) {
            CagriDurumu.CALIYOR -> kapsam.launch {
                kilit.withLock {
                    // Süzme servisi çağrıyı çalmadan önce kaydeder; kaydı yoksa çağrı numarasız kaydedilir.
                    val kayitli = context.cagri.depo.acikCagrilar().any {
                        // Outgoing open calls never count. A GELEN or BILINMIYOR open call whose
                        // start lies within the tolerance on either side of this ring counts as
                        // already recorded, which is why abs is used.
                        it.yon != CagriYonu.GIDEN && abs(it.basladiYerelMs - an) <= SonucCikarimi.VARSAYILAN_TOLERANS_MS
                    }
                    // The fallback has no number and no line, and starts at the ring time an, so
                    // the following BOSTA record lies after its start.
                    if (!kayitli) kaydet(context, CagriYonu.GELEN, Sunum.BILINMIYOR, null, null, an)
                }
            }
            // Telefon günlük satırını yazabilsin diye sonuç biraz sonra çıkarılır.
            CagriDurumu.BOSTA -> kapsam.launch {
                delay(GUNLUK_BEKLEME_MS)
                // The time is read after the delay, so simdiMs minus this BOSTA's time is at least
                // GUNLUK_BEKLEME_MS and the age check in sonuclandir lets the call through.
                sonuclandir(System.currentTimeMillis())
            }
            // ACIK only feeds the state window and gorusmede.
            CagriDurumu.ACIK -> Unit
        }
    }

    /** Telefon yeniden boşa düşeli [GUNLUK_BEKLEME_MS] geçmiş açık çağrılara sonuç verir. */
    suspend fun sonuclandir(simdiMs: Long) = kilit.withLock {
        val uygulama = context.cagri
        var sonuclanan = 0
        for (a in uygulama.depo.acikCagrilar()) {
            // A call's end is the first BOSTA recorded after its start. A call with no such record
            // stays open for a later pass.
            val bitisMs = kayitlar.firstOrNull { it.durum == CagriDurumu.BOSTA && it.zamanMs > a.basladiYerelMs }
                ?.zamanMs ?: continue
            // Example: a call ending at 10_000 with simdiMs 11_500 gives 1_500 < 2_000, so it is
            // skipped until a later pass.
            if (simdiMs - bitisMs < GUNLUK_BEKLEME_MS) continue
            // The number is reduced to its NumaraAnahtari key and the GIDEN flag selects the
            // direction. A numberless call has a null key and falls back to state inference, as
            // CagriTest's rolsuz case shows.
            val satir = SonucCikarimi.gunlukEslestir(
                a.basladiYerelMs,
                NumaraAnahtari.anahtar(a.numara),
                a.yon == CagriYonu.GIDEN,
                gunlukOku(a.basladiYerelMs),
            )
            // A matched row gives the result with source GUNLUK. Otherwise the states from the
            // call's start give a provisional result, which durumdanSonuc maps using the
            // direction; an undetermined sequence comes back with source YOK.
            val (sonuc, kaynak) = if (satir != null) {
                SonucCikarimi.gunluktenSonuc(satir.tur) to SonucKaynagi.GUNLUK
            } else {
                SonucCikarimi.durumdanSonuc(a.yon, DurumGecisi.geciciSonuc(DurumGecisi.pencere(kayitlar, a.basladiYerelMs)))
            }
            // Sequence 2 pairs with kaydet's CALIYOR event (sequence 1) under the same cagriId.
            // The time is the end shifted by the kasaFarkiMs captured when the call was
            // registered.
            uygulama.depo.olayEkle(
                CagriOlayi(
                    UUID.randomUUID().toString(), a.cagriId, 2, OlayTuru.SONUC, a.yon, a.sunum, a.numara, a.hat,
                    bitisMs + a.kasaFarkiMs, sonuc, kaynak, satir?.sureSn,
                ),
            )
            // Uses the same cagriId as the resultless row kaydet wrote, now with the result,
            // source and duration.
            uygulama.depo.gecmisYaz(
                GecmisCagri(a.cagriId, a.yon, a.sunum, a.numara, a.basladiYerelMs, sonuc, kaynak, satir?.sureSn),
            )
            uygulama.depo.acikCagriSil(a.cagriId)
            sonuclanan++
        }
        // Sending is triggered once per pass, and only when at least one call was resolved.
        if (sonuclanan > 0) uygulama.gonderici.hemenGonder()
    }

    /** Çağrının başladığı ana tolerans içindeki günlük satırları; READ_CALL_LOG yoksa boş. */
    private fun gunlukOku(anMs: Long): List<GunlukSatiri> {
        // Without this permission every call is resolved from states.
        if (!HazirlikOkuyucu.izinVar(context, Manifest.permission.READ_CALL_LOG)) return emptyList()
        val tolerans = SonucCikarimi.VARSAYILAN_TOLERANS_MS
        // Asks for rows dated within start ± tolerance, inclusive. Example: start 1_000_000 with
        // tolerance T selects 1_000_000 − T through 1_000_000 + T. A null cursor yields an empty
        // list.
        return context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION),
            "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?",
            arrayOf((anMs - tolerans).toString(), (anMs + tolerans).toString()),
            null,
        )?.use { c ->
            buildList {
                while (c.moveToNext()) {
                    // Columns are read by projection position: 0 number, 1 date in ms, 2 type, 3
                    // duration in seconds.
                    add(GunlukSatiri(NumaraAnahtari.anahtar(c.getString(0)), c.getLong(1), gunlukTuru(c.getInt(2)), c.getLong(3)))
                }
            }
        }.orEmpty()
    }

    /**
     * Any call-log type not listed here becomes BILINMIYOR.
     */
    private fun gunlukTuru(tur: Int) = when (tur) {
        CallLog.Calls.INCOMING_TYPE -> GunlukTuru.GELEN
        CallLog.Calls.OUTGOING_TYPE -> GunlukTuru.GIDEN
        CallLog.Calls.MISSED_TYPE -> GunlukTuru.CEVAPSIZ
        CallLog.Calls.VOICEMAIL_TYPE -> GunlukTuru.SESLI_MESAJ
        CallLog.Calls.REJECTED_TYPE -> GunlukTuru.REDDEDILDI
        CallLog.Calls.BLOCKED_TYPE -> GunlukTuru.ENGELLENDI
        CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> GunlukTuru.BASKA_CIHAZDA
        else -> GunlukTuru.BILINMIYOR
    }

    companion object {
        /** Telefonun çağrı günlüğüne satırı yazması için tanınan süre. */
        private const val GUNLUK_BEKLEME_MS = 2_000L

        /**
         * Çağrıyı [simdi] anında başlamış olarak kaydeder: açık çağrı (o anki kasa saat farkıyla), kuyruğa CALIYOR olayı, sonucu
         * henüz olmayan geçmiş satırı; sonra gönderimi ve bağlantı servisini tetikler.
         */
        fun kaydet(
            context: Context,
            yon: CagriYonu,
            sunum: Sunum,
            numara: String?,
            hat: String?,
            simdi: Long = System.currentTimeMillis(),
        ) {
            val uygulama = context.cagri
            // The current kasa clock offset is stored with the call, so both of its events use the
            // same shift even if the setting changes before the call ends.
            val acik = AcikCagri(UUID.randomUUID().toString(), yon, sunum, numara, hat, simdi, uygulama.ayarlar.saatFarkiMs)
            uygulama.depo.acikCagriEkle(acik)
            // The CALIYOR event has sequence 1 and no result, source or duration.
            uygulama.depo.olayEkle(
                CagriOlayi(
                    UUID.randomUUID().toString(), acik.cagriId, 1, OlayTuru.CALIYOR, yon, sunum, numara, hat,
                    simdi + acik.kasaFarkiMs, null, null, null,
                ),
            )
            uygulama.depo.gecmisYaz(GecmisCagri(acik.cagriId, yon, sunum, numara, simdi, null, null, null))
            uygulama.gonderici.hemenGonder()
            BaglantiServisi.baslatDene(context)
        }
    }
}
