/*
 * Checks the rules underneath the background jobs against a local HTTP server in the test JVM
 * whose next reply each test sets. KasaIstemcisi is checked on how it maps status codes and bodies
 * to Yanit values; the sender is checked on how a refused batch is handled, using events queued in
 * depo; and the store is checked on duplicates, a corrupt row, the history limit and pruning by
 * age. The server handler records each request body, so a test can count what was sent.
 */
package com.renmeno.cagri

import android.content.ContentValues
import com.renmeno.cagri.ag.KasaIstemcisi
import com.renmeno.cagri.ag.Yanit
import com.renmeno.cagri.cekirdek.CagriOlayi
import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.EslesmeIstegi
import com.renmeno.cagri.cekirdek.NabizGovdesi
import com.renmeno.cagri.cekirdek.NabizYaniti
import com.renmeno.cagri.cekirdek.OlayTuru
import com.renmeno.cagri.cekirdek.Sunum
import com.renmeno.cagri.platform.GonderimSonucu
import com.renmeno.cagri.veri.AcikCagri
import com.renmeno.cagri.veri.Eslesme
import com.renmeno.cagri.veri.GecmisCagri
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the jobs: the client's reading of replies, a refused batch, the store's limits. */
@RunWith(RobolectricTestRunner::class)
class KuralTest {
    private val uygulama = RuntimeEnvironment.getApplication() as CagriUygulamasi
    /**
     * The status and body that the next request will get; a test changes it before each call.
     */
    private var yanit = 200 to ""
    private val istekler = mutableListOf<String>()
    private val sunucu = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { d ->
            istekler += d.requestBody.readBytes().decodeToString()
            val (kod, govde) = yanit
            if (kod == 302) d.responseHeaders.add("Location", "http://127.0.0.1:9/")
            // A length of -1 sends no body at all, which is how the 401, 404 and 302 cases reach
            // the client with an empty reply.
            d.sendResponseHeaders(kod, if (govde.isEmpty()) -1 else govde.toByteArray().size.toLong())
            d.responseBody.use { it.write(govde.toByteArray()) }
        }
        start()
    }
    private val taban = "http://127.0.0.1:${sunucu.address.port}/"

    @After
    fun kapat() = sunucu.stop(0)

    private fun olay(id: String) =
        CagriOlayi(id, "c", 1, OlayTuru.CALIYOR, CagriYonu.GELEN, Sunum.GIZLI, null, null, 1, null, null, null)

    @Test
    fun istemciYanitlariEsler() {
        val istemci = KasaIstemcisi()
        // Sets the reply and then sends the same heartbeat body, so only the server's answer
        // changes from one assertion to the next.
        fun nabiz(kod: Int, govde: String, taban: String = this.taban): Yanit<NabizYaniti> {
            yanit = kod to govde
            return istemci.nabiz(taban, "jeton", NabizGovdesi(0, null, false, false, emptyMap(), "1.0.0"))
        }
        // The data object is unwrapped into NabizYaniti(7), and the unknown field yeni does not
        // cause a failure.
        assertEquals(Yanit.Tamam(NabizYaniti(7)), nabiz(200, """{"ok":true,"data":{"sunucuSaati":7},"yeni":1}"""))
        // ok without data counts as unreachable, with the status as its reason.
        assertEquals(Yanit.Ulasilamadi("HTTP 200"), nabiz(200, """{"ok":true}"""))
        assertEquals(Yanit.Yetkisiz, nabiz(401, ""))
        assertEquals(
            Yanit.Reddedildi(400, "bozuk", "Gövde okunamadı."),
            nabiz(400, """{"ok":false,"error":{"code":"bozuk","message":"Gövde okunamadı."}}"""),
        )
        // With no error body the code is null and the message falls back to one that contains the
        // status.
        assertEquals(Yanit.Reddedildi(404, null, "Kasa isteği reddetti (404)."), nabiz(404, ""))
        // The redirect to port 9 is not followed; the 302 itself is reported as unreachable.
        assertEquals(Yanit.Ulasilamadi("HTTP 302"), nabiz(302, ""))
        assertEquals(Yanit.Ulasilamadi("ConnectException"), nabiz(200, "", "http://127.0.0.1:9/"))
        // For pairing, a 401 that carries an error body becomes Reddedildi with the till's
        // message, whereas the heartbeat above turned 401 into Yetkisiz.
        yanit = 401 to """{"ok":false,"error":{"code":"kod","message":"Kod yanlış."}}"""
        assertEquals(Yanit.Reddedildi(401, "kod", "Kod yanlış."), istemci.esles(taban, EslesmeIstegi("123456", "a", "1", 1)))
    }

    @Test
    fun reddedilenDilimDusurulurMesajiGosterilir() {
        uygulama.kimlik.yaz("jeton")
        uygulama.ayarlar.eslesmeYaz(Eslesme(taban, "cihaz", "Kadıköy", "Tezgah"))
        (1..51).forEach { uygulama.depo.olayEkle(olay("o$it")) }
        yanit = 422 to """{"ok":false,"error":{"code":"surum","message":"Olay sürümü desteklenmiyor."}}"""
        assertEquals(GonderimSonucu.BOS, runBlocking { uygulama.gonderici.bosalt() })
        // Counting occurrences of the olayId key per request body shows that 51 events went out as
        // a batch of 50, then a batch of 1.
        assertEquals(listOf(50, 1), istekler.map { it.split("\"olayId\"").size - 1 })
        // Both refused batches are dropped, yet bosalt still returns BOS, and the till's message
        // is kept as sonHata.
        assertEquals(0, uygulama.depo.olaySayisi())
        assertEquals("Olay sürümü desteklenmiyor.", uygulama.durum.ozet.value.sonHata)
    }

    @Test
    fun depoKurallari() {
        val depo = uygulama.depo
        depo.olayEkle(olay("a"))
        // A second event with the same id and sira 2 is ignored rather than replacing the first,
        // so olaylariAl returns olay("a") with sira 1.
        depo.olayEkle(olay("a").copy(sira = 2))
        // A raw row whose body "{" cannot be parsed is neither returned nor counted, so the count
        // stays at 1.
        depo.writableDatabase.insert("olay", null, ContentValues().apply {
            put("olay_id", "bozuk"); put("govde", "{"); put("olusturma", 0)
        })
        assertEquals(listOf(olay("a")), depo.olaylariAl(50))
        assertEquals(1, depo.olaySayisi())

        (0..200).forEach { depo.gecmisYaz(GecmisCagri("g$it", CagriYonu.GELEN, Sunum.NORMAL, null, it.toLong(), null, null, null)) }
        // 201 rows g0..g200 with times 0..200 are written; only 200 remain, and with g1 last, g0
        // at time 0 is the row that was dropped.
        assertEquals(200, depo.gecmis(500).size)
        assertEquals("g1", depo.gecmis(500).last().cagriId)

        // One day in ms: 86_400_000.
        val gun = 24L * 60 * 60 * 1000
        val simdi = System.currentTimeMillis()
        // Open calls are pruned after one day: one started a day plus 1 ms ago is removed, and one
        // started a minute short of a day is kept.
        depo.acikCagriEkle(AcikCagri("eski", CagriYonu.GELEN, Sunum.NORMAL, null, null, simdi - gun - 1, 0))
        depo.acikCagriEkle(AcikCagri("yeni", CagriYonu.GELEN, Sunum.NORMAL, null, null, simdi - gun + 60_000, 0))
        depo.budat(simdi)
        assertEquals(listOf("yeni"), depo.acikCagrilar().map { it.cagriId })
        // The event queued at the start of this test is still counted one minute before seven days
        // have passed and is gone one minute after.
        depo.budat(simdi + 7 * gun - 60_000)
        assertEquals(1, depo.olaySayisi())
        depo.budat(simdi + 7 * gun + 60_000)
        assertEquals(0, depo.olaySayisi())
    }
}
