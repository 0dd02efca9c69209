/*
 * Robolectric tests of the connection service talking to Kasa, with EvSahibi running services and
 * the main looper. The first test points the pairing at another port, queues 51 events, waits for
 * the unreachable status text, then restores the pairing and checks that the queue drains to Kasa.
 * The second pairs the phone, starts the service and issues call-back commands through Kasa.
 * Between commands it changes permissions and call state, then reads each command's reported
 * state.
 */
package com.renmeno.cagri

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import com.renmeno.cagri.cekirdek.CagriOlayi
import com.renmeno.cagri.cekirdek.CagriSonucu
import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.OlayTuru
import com.renmeno.cagri.cekirdek.SonucKaynagi
import com.renmeno.cagri.cekirdek.Sunum
import com.renmeno.cagri.platform.BaglantiServisi
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The connection service's event sending and call-back commands against the till stand-in. */
@RunWith(RobolectricTestRunner::class)
class BaglantiTest {
    private val uygulama = RuntimeEnvironment.getApplication() as CagriUygulamasi
    private val ev = EvSahibi()

    @After
    fun kapat() = ev.kapat()

    /**
     * A SONUC event with ids derived from i, an incoming call with a hidden number, and source
     * DURUM.
     */
    private fun olay(i: Int, sonuc: CagriSonucu?) = CagriOlayi(
        "o$i", "c$i", 2, OlayTuru.SONUC, CagriYonu.GELEN, Sunum.GIZLI, null, null, 1, sonuc, SonucKaynagi.DURUM, null,
    )

    @Test
    fun olaylarGiderUlasilamayincaKuyruktaKalir() {
        val cihaz = Kasa.esle(uygulama)
        val eslesme = uygulama.ayarlar.eslesme!!
        // Swapping port 5180 for 5181 keeps the rest of the pairing, so the service cannot reach
        // Kasa and reports it as unreachable.
        uygulama.ayarlar.eslesmeYaz(eslesme.copy(tabanUrl = eslesme.tabanUrl.replace(":5180", ":5181")))
        (1..50).forEach { uygulama.depo.olayEkle(olay(it, CagriSonucu.CEVAPSIZ)) }
        // The final check expects only o1 to o50 at Kasa while the queue still empties, so this
        // resultless event is not among what Kasa reports.
        uygulama.depo.olayEkle(olay(51, null))
        BaglantiServisi.baslat(uygulama)
        val bildirimler = shadowOf(uygulama.getSystemService(NotificationManager::class.java))
        // Notification id 1 is Bildirim.BAGLANTI_ID, and the expected text is what Bildirim.metin
        // gives for an unreachable link with 51 queued.
        ev.bekle {
            bildirimler.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT) ==
                "Kasaya ulaşılamıyor · 51 çağrı olayı gönderilmeyi bekliyor."
        }
        // Nothing left the queue while Kasa was unreachable.
        assertEquals(51, uygulama.depo.olaySayisi())

        uygulama.ayarlar.eslesmeYaz(eslesme)
        // Sending is triggered right away once the correct address is back.
        uygulama.gonderici.hemenGonder()
        ev.bekle { uygulama.depo.olaySayisi() == 0 }
        // The ids arrive in the order they were queued.
        assertEquals((1..50).map { "o$it" }, Kasa.gelen("olaylar", cihaz).map { it["olayId"]!!.jsonPrimitive.content })
    }

    @Test
    fun geriAramaKomutuCevrilirYaDaDurumuBildirilir() {
        // CALL_PHONE is granted here and denied only before the last command, so the izin-yok case
        // runs after all the others.
        shadowOf(uygulama).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        Kasa.esle(uygulama)
        BaglantiServisi.baslat(uygulama)
        ev.calistir(100)
        // Creates a command through Kasa, runs the phone until Kasa has a komutSonuclari entry
        // with that command's id, and returns its durum.
        fun durum(numara: String, gecerlilikSn: Int = 60): String {
            val id = Kasa.komut(numara, gecerlilikSn)["id"]!!.jsonPrimitive.content
            var sonuc: String? = null
            ev.bekle {
                sonuc = Kasa.gelen("komutSonuclari", "").firstOrNull { it["komutId"]!!.jsonPrimitive.content == id }
                    ?.get("durum")?.jsonPrimitive?.content
                sonuc != null
            }
            return sonuc!!
        }
        assertEquals("cevriliyor", durum("0532 123 45 67"))
        // The spaced number was dialled with its spaces removed.
        assertEquals("tel:05321234567", shadowOf(uygulama.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.toString())
        // A validity of 0 makes the command already expired, and that is reported as hata.
        assertEquals("hata", durum("05321234567", 0))
        // 112 is a short service number and is rejected as a target.
        assertEquals("hedef-reddedildi", durum("112"))
        val telefon = shadowOf(uygulama.getSystemService(TelephonyManager::class.java))
        // The OFFHOOK state reaches the service's listener during calistir(50), so the next
        // command finds the phone in a call.
        telefon.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        ev.calistir(50)
        assertEquals("mesgul", durum("05321234567"))
        // The state goes back to IDLE first, so missing permission and not a busy phone decides
        // the last result. CekirdekTest shows that busy is checked before permission.
        telefon.setCallState(TelephonyManager.CALL_STATE_IDLE)
        shadowOf(uygulama).denyPermissions(Manifest.permission.CALL_PHONE)
        assertEquals("izin-yok", durum("05321234567"))
    }
}
