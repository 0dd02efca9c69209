package com.renmeno.cagri

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.renmeno.cagri.cekirdek.CagriOlayi
import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.OlayTuru
import com.renmeno.cagri.cekirdek.Sunum
import com.renmeno.cagri.platform.BaglantiServisi
import com.renmeno.cagri.platform.HazirlikOkuyucu
import com.renmeno.cagri.ui.AnaEtkinlik
import com.renmeno.cagri.veri.Eslesme
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.KodTarayiciYerine

/** The screen through AnaEtkinlik: readiness card, pairing by hand and by QR, connection card, unpairing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
class EkranTest {
    /**
     * An empty compose rule starts no activity itself, so each test can prepare state before ac()
     * launches AnaEtkinlik, and the rule then queries that screen.
     */
    @get:Rule
    val kural = createEmptyComposeRule()

    /**
     * The tests write this application's ayarlar, kimlik and depo before ac() and read them back
     * after clicks to confirm what the screen stored or removed.
     */
    private val uygulama = RuntimeEnvironment.getApplication() as CagriUygulamasi
    private val ev = EvSahibi()
    /**
     * Set only by ac(); calling etkinlik() or moving states before ac() throws, because the
     * property is lateinit.
     */
    private lateinit var ekran: ActivityScenario<AnaEtkinlik>

    private fun ac() {
        ekran = ActivityScenario.launch(AnaEtkinlik::class.java)
    }

    private fun etkinlik(): AnaEtkinlik {
        lateinit var e: AnaEtkinlik
        // onActivity runs the block on the main thread and returns only after it has run, so e is
        // assigned before it is returned.
        ekran.onActivity { e = it }
        return e
    }

    /**
     * Unlike assertExists this never fails, so it can serve both as a condition for ev.bekle and
     * in negative checks such as !var_("Kasaya bağlan"); substring matching also finds texts
     * embedded in longer labels.
     */
    private fun var_(metin: String) = kural.onAllNodes(hasText(metin, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Replacing the text rather than appending lets the same field be retyped; Kasa adresi is
     * filled four times in one test.
     */
    private fun yaz(alan: String, metin: String) = kural.onNodeWithText(alan).performTextReplacement(metin)

    @After
    fun kapat() = ev.kapat()

    @Test
    fun hazirlikKartiHerIstegiGonderir() {
        shadowOf(uygulama.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        ac()
        kural.onNodeWithText("Telefon hazırlığı").assertExists()
        // The shadow keeps started activities in a queue and each nextStartedActivityForResult
        // takes the next one, so every click below must be followed by its own check, in the same
        // order.
        val golge = shadowOf(etkinlik())

        kural.onNodeWithText("İzin ver").performClick()
        assertEquals(HazirlikOkuyucu.GEREKLI_IZINLER, golge.lastRequestedPermission.requestedPermissions.toList())

        kural.onNodeWithText("Seç").performClick()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, golge.nextStartedActivityForResult.intent.action)

        kural.onNodeWithText("Kaldır").performClick()
        golge.nextStartedActivityForResult.intent.let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            // The battery-optimisation request names the app through a package: URI built from its
            // application id.
            assertEquals("package:com.renmeno.cagri", it.dataString)
        }

        kural.onNodeWithText("İzni sistem ayarlarından ver").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, golge.nextStartedActivityForResult.intent.action)
    }

    @Test
    fun elleEslesirVeHatalariGosterir() {
        // 999_999 ms is about 16.7 minutes off, so the later check of under 5_000 ms shows that a
        // successful pairing reset the clock offset.
        uygulama.ayarlar.saatFarkiMs = 999_999
        ac()
        yaz("Eşleştirme kodu (6 hane)", "000000")
        kural.onNodeWithText("Eşleştir").assertIsNotEnabled()

        // Four attempts in order: a public address, turned away with the local-network message;
        // the right address with the unissued code 000000, refused by the till; port 5181, where
        // the connection fails; and finally a freshly issued code.
        yaz("Kasa adresi", "8.8.8.8")
        kural.onNodeWithText("Eşleştir").performClick()
        ev.bekle { var_("Bu bir yerel ağ adresi değil.") }

        yaz("Kasa adresi", Kasa.adres)
        kural.onNodeWithText("Eşleştir").performClick()
        ev.bekle { var_("Eşleştirme kodu geçersiz ya da kullanılmış.") }

        yaz("Kasa adresi", Kasa.adres.replace(":5180", ":5181"))
        kural.onNodeWithText("Eşleştir").performClick()
        ev.bekle { var_("Kasaya ulaşılamadı (ConnectException)") }

        yaz("Kasa adresi", Kasa.adres)
        // Each Kasa.kod() call asks the till for a new code, so this code differs from the 000000
        // refused above.
        yaz("Eşleştirme kodu (6 hane)", Kasa.kod()["kod"]!!.jsonPrimitive.content)
        yaz("Bu cihaza ad", "Tezgah")
        kural.onNodeWithText("Eşleştir").performClick()
        ev.bekle { var_("Kasa bağlantısı") }

        assertEquals("Kasaya bağlandı: Merkez Şube", ShadowToast.getTextOfLatestToast())
        assertNotNull(uygulama.kimlik.oku())
        assertEquals("http://${Kasa.adres}/", uygulama.ayarlar.eslesme!!.tabanUrl)
        assertTrue(Math.abs(uygulama.ayarlar.saatFarkiMs) < 5_000)
        // The card joins the base URL and the device name with " · ", and the connect form is
        // expected to be gone.
        assertTrue(var_("Merkez Şube") && var_("http://${Kasa.adres}/ · Tezgah") && !var_("Kasaya bağlan"))
        // Pairing also starts BaglantiServisi; the flag is polled because the service starts
        // asynchronously.
        ev.bekle { BaglantiServisi.calisiyor }
    }

    @Test
    fun qrAlanlariDoldururYaDaUyarir() {
        ac()
        val qr = Kasa.kod()
        KodTarayiciYerine.metin = qr["qr"]!!.jsonPrimitive.content
        kural.onNodeWithText("QR kod tara").performClick()
        kural.waitForIdle()
        kural.onNodeWithText(Kasa.adres).assertExists()
        kural.onNodeWithText(qr["kod"]!!.jsonPrimitive.content).assertExists()

        KodTarayiciYerine.metin = "https://ornek.com"
        kural.onNodeWithText("QR kod tara").performClick()
        kural.waitForIdle()
        assertEquals("Bu QR bir CTR Çağrı eşleştirme kodu değil.", ShadowToast.getTextOfLatestToast())

        KodTarayiciYerine.metin = null
        kural.onNodeWithText("QR kod tara").performClick()
        kural.waitForIdle()
        assertEquals("QR okunamadı — adresi ve kodu elle yazın.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun baglantiKartiVeKaldir() {
        uygulama.kimlik.yaz("jeton")
        uygulama.ayarlar.eslesmeYaz(Eslesme("http://127.0.0.1:9/", "cihaz", "Kadıköy", "Tezgah"))
        uygulama.depo.olayEkle(
            CagriOlayi("o1", "c1", 1, OlayTuru.CALIYOR, CagriYonu.GELEN, Sunum.GIZLI, null, null, 1, null, null, null),
        )
        ac()
        ev.bekle { var_("Kasaya ulaşılamıyor (ConnectException).") }
        assertTrue(var_("Kadıköy") && var_("http://127.0.0.1:9/ · Tezgah") && var_("● Kasaya ulaşılamıyor"))
        assertTrue(var_("1 çağrı olayı gönderilmeyi bekliyor."))

        // Kaldır is matched more than once on this screen, and the last match is taken as the
        // card's button that opens the dialog.
        kural.onAllNodes(hasText("Kaldır")).onLast().performClick()
        kural.onNodeWithText("Eşleşmeyi kaldır?").assertExists()
        // Opening the dialog only asks for confirmation; the pairing remains until the dialog's
        // own button is pressed.
        assertNotNull(uygulama.ayarlar.eslesme)
        // Limited to the dialog's subtree, because the card's Kaldır still matches hasText alone.
        kural.onNode(hasText("Kaldır") and hasAnyAncestor(isDialog())).performClick()
        ev.bekle { var_("Kasaya bağlan") }
        assertNull(uygulama.kimlik.oku())
        assertNull(uygulama.ayarlar.eslesme)
        ev.bekle { !BaglantiServisi.calisiyor }
    }

    @Test
    fun nabizBagliGosterirIptaldeEslesmeyiDusurur() {
        // Only READ_PHONE_STATE is granted, so the heartbeat is expected to report it true while
        // CALL_PHONE and PIL_MUAF stay false.
        shadowOf(uygulama).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Pairs without going through the screen; the returned cihazId filters what the till
        // received down to this device's heartbeats.
        val cihaz = Kasa.esle(uygulama)
        uygulama.ayarlar.saatFarkiMs = 999_999
        ac()
        ev.bekle { var_("● Bağlı") && var_("Son nabız") }
        val nabiz = Kasa.gelen("nabizlar", cihaz).first()
        assertEquals("0", nabiz["kuyruktakiOlay"]!!.jsonPrimitive.content)
        assertEquals("1.0.0", nabiz["uygulamaSurumu"]!!.jsonPrimitive.content)
        assertEquals("false", nabiz["aramaRolu"]!!.jsonPrimitive.content)
        // Each permission key is paired with its reported string and the pairs are compared as
        // sets, so their order in the JSON does not matter.
        assertEquals(
            setOf("READ_PHONE_STATE" to "true", "CALL_PHONE" to "false", "PIL_MUAF" to "false"),
            setOf("READ_PHONE_STATE", "CALL_PHONE", "PIL_MUAF").map {
                it to nabiz["izinler"]!!.jsonObject[it]!!.jsonPrimitive.content
            }.toSet(),
        )
        assertTrue(nabiz.containsKey("pilYuzdesi") && nabiz.containsKey("sarjda"))
        assertTrue(Math.abs(uygulama.ayarlar.saatFarkiMs) < 5_000)
        val bildirimler = shadowOf(uygulama.getSystemService(NotificationManager::class.java))
        // Notification id 1 is expected to carry the connected state with the branch name that the
        // till returned.
        ev.bekle { bildirimler.getNotification(1)?.extras?.getCharSequence("android.text") == "Bağlı: Merkez Şube" }

        // The till revokes the pairing; the app is expected to drop the pairing and its token,
        // stop the service and post notification id 2.
        Kasa.iptal()
        ev.bekle { uygulama.ayarlar.eslesme == null && !BaglantiServisi.calisiyor }
        assertNull(uygulama.kimlik.oku())
        assertEquals(
            "Eşleşme kasada kaldırıldı",
            bildirimler.getNotification(2).extras.getString("android.title"),
        )
        // Moving to STARTED and back to RESUMED pauses and resumes the activity; the revocation
        // message is checked only after this round.
        ekran.moveToState(Lifecycle.State.STARTED)
        ekran.moveToState(Lifecycle.State.RESUMED)
        ev.bekle { var_("Bu telefonun eşleşmesi kasada kaldırıldı.") }
    }
}
