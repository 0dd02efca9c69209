/*
 * Each public method picks an endpoint path and HTTP method, encodes its body with protokolJson
 * and hands off to istek. istek sends the request, decodes the reply as a Zarf around the given
 * serializer, and turns the status and envelope into one Yanit case. The class keeps no state
 * between calls. Paths are appended to taban with no separator, so taban must end with a slash.
 */
package com.renmeno.cagri.ag

import com.renmeno.cagri.cekirdek.CagriOlayi
import com.renmeno.cagri.cekirdek.EslesmeIstegi
import com.renmeno.cagri.cekirdek.EslesmeYaniti
import com.renmeno.cagri.cekirdek.KomutSonucu
import com.renmeno.cagri.cekirdek.KomutYaniti
import com.renmeno.cagri.cekirdek.NabizGovdesi
import com.renmeno.cagri.cekirdek.NabizYaniti
import com.renmeno.cagri.cekirdek.OlayGovdesi
import com.renmeno.cagri.cekirdek.OlayYaniti
import com.renmeno.cagri.cekirdek.Zarf
import com.renmeno.cagri.cekirdek.protokolJson

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/**
 * Kasa arama API'si için HttpURLConnection tabanlı ince istemci.
 *
 * Çağrılar bloklayıcıdır; arayüz iş parçacığı dışından çağrılmalıdır.
 */
class KasaIstemcisi {

    /**
     * Sent without a jeton, so no Authorization header goes out, and a 401 here maps to Reddedildi
     * rather than Yetkisiz.
     */
    fun esles(taban: String, istek: EslesmeIstegi): Yanit<EslesmeYaniti> =
        istek(taban, "api/arama-cihaz/esles", "POST", jeton = null,
            govde = protokolJson.encodeToString(EslesmeIstegi.serializer(), istek),
            cozucu = EslesmeYaniti.serializer())

    fun olayGonder(taban: String, jeton: String, olaylar: List<CagriOlayi>): Yanit<OlayYaniti> =
        istek(taban, "api/arama-cihaz/olay", "POST", jeton,
            protokolJson.encodeToString(OlayGovdesi.serializer(), OlayGovdesi(olaylar)),
            OlayYaniti.serializer())

    fun nabiz(taban: String, jeton: String, govde: NabizGovdesi): Yanit<NabizYaniti> =
        istek(taban, "api/arama-cihaz/nabiz", "POST", jeton,
            protokolJson.encodeToString(NabizGovdesi.serializer(), govde), NabizYaniti.serializer())

    /** Uzun yoklama: sunucu en fazla [bekleSn] sn bekleyebilir; okuma sınırı buna pay eklenerek ayarlanır. */
    fun komutAl(taban: String, jeton: String, bekleSn: Int): Yanit<KomutYaniti> =
        istek(taban, "api/arama-cihaz/komut?bekle=$bekleSn", "GET", jeton, null, KomutYaniti.serializer(),
            okumaSiniriMs = (bekleSn + UZUN_YOKLAMA_PAYI_SN) * 1000)

    /**
     * The reply's data is kept as a raw JsonObject, but Tamam still requires it to be present.
     */
    fun komutSonucu(taban: String, jeton: String, komutId: String, sonuc: KomutSonucu): Yanit<JsonObject> =
        istek(taban, "api/arama-cihaz/komut/$komutId/sonuc", "POST", jeton,
            protokolJson.encodeToString(KomutSonucu.serializer(), sonuc), JsonObject.serializer())

    private fun <T> istek(
        taban: String,
        yol: String,
        yontem: String,
        jeton: String?,
        govde: String?,
        cozucu: KSerializer<T>,
        okumaSiniriMs: Int = OKUMA_SINIRI_MS,
    ): Yanit<T> {
        // A malformed URL surfaces as IllegalArgumentException from URI.create or toURL, and opening
        // the connection can throw IOException; both become Ulasilamadi without making a request.
        val baglanti = try {
            URI.create(taban + yol).toURL().openConnection() as HttpURLConnection
        } catch (e: IOException) {
            // Sebep olarak hata türünün adı döner.
            return Yanit.Ulasilamadi(e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            return Yanit.Ulasilamadi(e.javaClass.simpleName)
        }
        return try {
            baglanti.requestMethod = yontem
            baglanti.connectTimeout = BAGLANTI_SINIRI_MS
            baglanti.readTimeout = okumaSiniriMs
            // Redirects are not followed, so a 3xx reply reaches the else branch; for example, 302
            // becomes Ulasilamadi("HTTP 302").
            baglanti.instanceFollowRedirects = false
            baglanti.useCaches = false
            baglanti.setRequestProperty("Accept", "application/json")
            if (jeton != null) baglanti.setRequestProperty("Authorization", "Bearer $jeton")
            if (govde != null) {
                baglanti.doOutput = true
                baglanti.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Writing the body sends the request, and the bytes are UTF-8 to match the
                // declared charset.
                baglanti.outputStream.use { it.write(govde.toByteArray(Charsets.UTF_8)) }
            }

            val kod = baglanti.responseCode
            // From 400 up the body comes from errorStream, which can be null; orEmpty turns that
            // into an empty string.
            val gelen = (if (kod >= HTTP_HATA) baglanti.errorStream else baglanti.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // An empty or non-envelope body decodes to null instead of throwing, which leaves the
            // status code to decide the result.
            val zarf = runCatching {
                protokolJson.decodeFromString(Zarf.serializer(cozucu), gelen)
            }.getOrNull()

            when {
                // Success needs all three checks, so a 200 whose envelope has ok false or no data
                // falls through to Ulasilamadi("HTTP 200").
                kod in 200..299 && zarf?.ok == true && zarf.data != null -> Yanit.Tamam(zarf.data)
                kod == 401 && jeton != null -> Yanit.Yetkisiz
                // Example: a 404 with no readable envelope gives Reddedildi(404, null, "Kasa
                // isteği reddetti (404).").
                kod in 400..499 -> Yanit.Reddedildi(kod, zarf?.error?.code, zarf?.error?.message
                    ?: "Kasa isteği reddetti ($kod).")
                else -> Yanit.Ulasilamadi("HTTP $kod")
            }
        } catch (e: IOException) {
            // Also covers connect and read timeouts, since SocketTimeoutException is an
            // IOException.
            Yanit.Ulasilamadi(e.javaClass.simpleName)
        } finally {
            // Runs on every path, including after a when branch has produced the result.
            baglanti.disconnect()
        }
    }

    private companion object {
        const val BAGLANTI_SINIRI_MS = 5_000
        const val OKUMA_SINIRI_MS = 10_000
        const val HTTP_HATA = 400
        /**
         * Added to the server's wait to get komutAl's read timeout: bekleSn 20 gives (20 + 10) *
         * 1000 = 30000 ms.
         */
        const val UZUN_YOKLAMA_PAYI_SN = 10
    }
}
