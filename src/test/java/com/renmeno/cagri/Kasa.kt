package com.renmeno.cagri

import com.renmeno.cagri.ag.Yanit
import com.renmeno.cagri.cekirdek.EslesmeIstegi
import com.renmeno.cagri.ui.EslesmeKaydedici
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The till's own side of the stand-in (stubs/kasa.py), at $KASA_ADRES as stubs/kasa.sh starts it. */
object Kasa {
    /**
     * The port is the same default 5180 that address checking adds.
     */
    val adres = (System.getenv("KASA_ADRES") ?: "10.218.0.2") + ":5180"

    init {
        // Without the stand-in's namespace the address would leave this machine.
        check(NetworkInterface.getByName("kasa0") != null) { "stubs/kasa.sh baslat çalıştırılmadı" }
    }

    /**
     * A body makes the request a POST; without one it is a GET, and a status of 400 or above
     * throws from inputStream.
     */
    private fun yonet(yol: String, govde: String?): JsonObject {
        val baglanti = URI("http://$adres$yol").toURL().openConnection() as HttpURLConnection
        if (govde != null) {
            baglanti.doOutput = true
            baglanti.outputStream.use { it.write(govde.toByteArray()) }
        }
        return Json.parseToJsonElement(baglanti.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }

    fun kod(): JsonObject = yonet("/kasa/kod", "{}")
    fun komut(numara: String, gecerlilikSn: Int) = yonet("/kasa/komut", """{"numara":"$numara","gecerlilikSn":$gecerlilikSn}""")
    fun iptal() = yonet("/kasa/iptal", "{}")

    /** What the till received from [cihazId]: "olaylar", "nabizlar" or "komutSonuclari". */
    fun gelen(tur: String, cihazId: String) = yonet("/kasa/gelen", null)[tur]!!.jsonArray.map { it.jsonObject }
        .filter { it["cihazId"]?.jsonPrimitive?.content == cihazId || tur == "komutSonuclari" }

    /** Pairs through the app's own client and saves the pairing as the screen does. */
    fun esle(uygulama: CagriUygulamasi) = runBlocking {
        // Any reply other than Tamam fails the cast and the test.
        val yanit = uygulama.istemci.esles("http://$adres/", EslesmeIstegi(kod()["kod"]!!.jsonPrimitive.content, "Test", "1.0.0", 1)) as Yanit.Tamam
        EslesmeKaydedici(uygulama, yanit, "http://$adres/", "Test", System.currentTimeMillis()).invoke(this)
        yanit.veri.cihazId
    }
}
