/*
 * Exercises call reporting end to end under Robolectric. A ContentProvider registered under the
 * call_log authority serves rows the tests add. CagriSuzmeServisi is driven with built
 * Call.Details, and TelephonyManager call states are set through its shadow. The connection
 * service runs with a pairing at an unreachable loopback address, so events stay queued where the
 * tests can read them. The cagri helper records the queue size, runs a scenario, waits until new
 * events exist and no open call remains, and returns only the new events.
 */
package com.renmeno.cagri

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog.Calls
import android.telecom.Call
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import com.renmeno.cagri.cekirdek.CagriOlayi
import com.renmeno.cagri.cekirdek.CagriSonucu
import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.OlayTuru
import com.renmeno.cagri.cekirdek.SonucKaynagi
import com.renmeno.cagri.cekirdek.Sunum
import com.renmeno.cagri.platform.BaglantiServisi
import com.renmeno.cagri.platform.CagriSuzmeServisi
import com.renmeno.cagri.veri.Eslesme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers

/** Stand-in for the phone's call log: the rows a test adds, within the date range that the query asks. */
class GunlukYerine : ContentProvider() {
    /**
     * Returns the stored rows whose DATE (index 1) lies between the two selection arguments,
     * inclusive; those are the bounds gunlukOku passes. The projection, selection text and sort
     * order are ignored.
     */
    override fun query(uri: Uri, sutunlar: Array<String>?, secim: String?, degerler: Array<String>?, sira: String?) =
        MatrixCursor(arrayOf(Calls.NUMBER, Calls.DATE, Calls.TYPE, Calls.DURATION)).apply {
            satirlar.filter { it[1] as Long in degerler!![0].toLong()..degerler[1].toLong() }.forEach { addRow(it) }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, degerler: ContentValues?): Uri? = null
    override fun delete(uri: Uri, secim: String?, degerler: Array<String>?) = 0
    override fun update(uri: Uri, d: ContentValues?, secim: String?, degerler: Array<String>?) = 0

    companion object {
        /**
         * Shared by every test in the process, so hazirla clears it before each test.
         */
        val satirlar = mutableListOf<Array<Any>>()
    }
}

/** Call reporting through BaglantiServisi as the app starts it, with the till unreachable on loopback. */
@RunWith(RobolectricTestRunner::class)
class CagriTest {
    private val uygulama = RuntimeEnvironment.getApplication() as CagriUygulamasi
    private val ev = EvSahibi()

    @Before
    fun hazirla() {
        // READ_PHONE_STATE lets the state listener register, and READ_CALL_LOG lets results come
        // from the rows.
        shadowOf(uygulama).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        GunlukYerine.satirlar.clear()
        // CallLog.Calls.CONTENT_URI uses the call_log authority, so the app's query reaches this
        // provider.
        Robolectric.setupContentProvider(GunlukYerine::class.java, "call_log")
        uygulama.kimlik.yaz("jeton")
        // CagriSuzmeServisi records a call only when a pairing is set. The loopback address makes
        // sending fail, so the events remain in the queue.
        uygulama.ayarlar.eslesmeYaz(Eslesme("http://127.0.0.1:9/", "cihaz", "Kadıköy", "Tezgah"))
        BaglantiServisi.baslat(uygulama)
        // Lets the started service run its startup on the main looper before any scenario.
        ev.calistir(100)
    }

    @After
    fun kapat() = ev.kapat()

    private fun suz(yon: Int, numara: String) {
        val ayrinti = CallDetailsBuilder.newBuilder().setCallDirection(yon).setHandle(Uri.fromParts("tel", numara, null)).build()
        // The builder sets only direction and handle, so presentation is set by reflection;
        // PRESENTATION_ALLOWED is what makes the number get passed on.
        ReflectionHelpers.setField(ayrinti, "mHandlePresentation", TelecomManager.PRESENTATION_ALLOWED)
        // onScreenCall is called directly on a created service instance.
        Robolectric.buildService(CagriSuzmeServisi::class.java).create().get().onScreenCall(ayrinti)
    }

    private fun durum(vararg durumlar: Int) = durumlar.forEach {
        // Each state is followed by 50 ms of looping, so the listener sees it before the next
        // state is set.
        shadowOf(uygulama.getSystemService(TelephonyManager::class.java)).setCallState(it)
        ev.calistir(50)
    }

    private fun gunluk(numara: String, tur: Int, sureSn: Long) {
        // Rows are dated now, so they fall inside the ± tolerance window around a call screened
        // moments earlier.
        GunlukYerine.satirlar += arrayOf<Any>(numara, System.currentTimeMillis(), tur, sureSn)
    }

    /** The events that [cagri] adds to the queue, once its call has its result. */
    private fun cagri(cagri: () -> Unit): List<CagriOlayi> {
        // The queue size before the scenario marks where its events begin.
        val once = uygulama.depo.olaylariAl(50).size
        cagri()
        // sonuclandir runs only after the 2 s wait that follows IDLE, and the 10 s limit covers
        // that.
        ev.bekle(10_000) { uygulama.depo.olaylariAl(50).size != once && uygulama.depo.acikCagrilar().isEmpty() }
        return uygulama.depo.olaylariAl(50).drop(once)
    }

    /**
     * The fields the assertions compare, leaving out ids and timestamps, which change on every
     * run.
     */
    private val CagriOlayi.ozet get() = listOf(tur, sira, yon, numaraSunumu, numara, sonuc, sonucKaynagi, sureSn)

    @Test
    fun cevapsizGelenCagriGunluktenSonuclanir() {
        // suz records the call with its number, so the CALIYOR state finds it and adds no
        // numberless call. The one log row then gives CEVAPSIZ from the log.
        val (caliyor, sonuc) = cagri {
            suz(Call.Details.DIRECTION_INCOMING, "0532 123 45 67")
            durum(TelephonyManager.CALL_STATE_RINGING)
            // The log number has +90 and no spaces while the call was screened with spaces.
            // Matching compares NumaraAnahtari keys, and the expected result shows that both forms
            // agree.
            gunluk("+905321234567", Calls.MISSED_TYPE, 0)
            durum(TelephonyManager.CALL_STATE_IDLE)
        }.also { assertEquals(2, it.size) }
        // The events keep the number as screened, spaces included; only matching uses the key.
        assertEquals(listOf(OlayTuru.CALIYOR, 1, CagriYonu.GELEN, Sunum.NORMAL, "0532 123 45 67", null, null, null), caliyor.ozet)
        assertEquals(
            listOf(OlayTuru.SONUC, 2, CagriYonu.GELEN, Sunum.NORMAL, "0532 123 45 67", CagriSonucu.CEVAPSIZ, SonucKaynagi.GUNLUK, 0L),
            sonuc.ozet,
        )
        assertEquals(caliyor.cagriId, sonuc.cagriId)
        // Exactly one history row, because the result write reuses the cagriId of the row kaydet
        // wrote.
        val gecmis = uygulama.depo.gecmis(30).single()
        assertEquals(listOf(caliyor.cagriId, "0532 123 45 67", CagriSonucu.CEVAPSIZ), listOf(gecmis.cagriId, gecmis.numara, gecmis.sonuc))
    }

    @Test
    fun gunluksuzCevaplananRolsuzVeGidenCagrilar() {
        val gunluksuz = cagri {
            suz(Call.Details.DIRECTION_INCOMING, "05321234567")
            // No log row: CALIYOR then BOSTA gives a not-answered sequence, which maps to CEVAPSIZ
            // with source DURUM.
            durum(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE)
        }
        assertEquals(listOf(CagriSonucu.CEVAPSIZ, SonucKaynagi.DURUM), gunluksuz.map { it.sonuc to it.sonucKaynagi }.last().toList())

        val cevaplanan = cagri {
            suz(Call.Details.DIRECTION_INCOMING, "05321234567")
            durum(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK)
            // The INCOMING row maps to CEVAPLANDI, and its duration 42 comes back as sureSn 42L.
            gunluk("05321234567", Calls.INCOMING_TYPE, 42)
            durum(TelephonyManager.CALL_STATE_IDLE)
        }
        assertEquals(listOf(CagriSonucu.CEVAPLANDI, SonucKaynagi.GUNLUK, 42L), cevaplanan.last().ozet.takeLast(3))

        // Without suz, only the ring registers the call, as GELEN with presentation BILINMIYOR and
        // no number. Its null key matches no log row, so the result comes from states.
        val rolsuz = cagri { durum(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE) }
        assertEquals(
            listOf(
                listOf(OlayTuru.CALIYOR, 1, CagriYonu.GELEN, Sunum.BILINMIYOR, null, null, null, null),
                listOf(OlayTuru.SONUC, 2, CagriYonu.GELEN, Sunum.BILINMIYOR, null, CagriSonucu.CEVAPSIZ, SonucKaynagi.DURUM, null),
            ),
            rolsuz.map { it.ozet },
        )

        val giden = cagri {
            suz(Call.Details.DIRECTION_OUTGOING, "02121234567")
            // An outgoing call goes straight to OFFHOOK. With no CALIYOR there is no fallback
            // registration, so only the screened call exists.
            durum(TelephonyManager.CALL_STATE_OFFHOOK)
            // Two rows carry the same number. For an outgoing call gunlukEslestir picks the
            // OUTGOING row, which gives GIDEN and 30 seconds.
            gunluk("02121234567", Calls.INCOMING_TYPE, 7)
            gunluk("02121234567", Calls.OUTGOING_TYPE, 30)
            durum(TelephonyManager.CALL_STATE_IDLE)
        }
        assertEquals(
            listOf(OlayTuru.SONUC, 2, CagriYonu.GIDEN, Sunum.NORMAL, "02121234567", CagriSonucu.GIDEN, SonucKaynagi.GUNLUK, 30L),
            giden.last().ozet,
        )
        // Each scenario adds exactly one CALIYOR and one SONUC event, so no call was registered
        // twice.
        assertEquals(listOf(2, 2, 2, 2), listOf(gunluksuz, cevaplanan, rolsuz, giden).map { it.size })
    }
}
