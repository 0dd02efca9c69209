package com.renmeno.cagri.cekirdek

import java.net.URI

/**
 * Kasa adresini denetler. Yalnız özel (yerel ağ) bir IPv4 adresi kabul edilir;
 * sonuç temiz bir taban URL'dir.
 */
object AdresDenetimi {

    /**
     * Port used when the address has none.
     */
    const val VARSAYILAN_PORT = 5180

    /** Host okunamadığında ya da IPv4 olmadığında gösterilen cümle. */
    private const val IP_ORNEGI = "Kasa IP adresini girin (ör. 192.168.1.10)."

    fun denetle(giris: String): AdresSonucu {
        val temiz = giris.trim()
        if (temiz.isEmpty()) return AdresSonucu.Red("Kasa adresi boş.")

        val tam = if ("://" in temiz) temiz else "http://$temiz"
        val uri = runCatching { URI(tam) }.getOrNull()
            ?: return AdresSonucu.Red("Adres okunamadı.")

        if (!uri.scheme.equals("http", ignoreCase = true)) {
            return AdresSonucu.Red("Kasa bağlantısı http:// ile kurulur.")
        }
        if (uri.userInfo != null) {
            return AdresSonucu.Red("Adreste kullanıcı bilgisi olamaz.")
        }
        val host = uri.host ?: return AdresSonucu.Red(IP_ORNEGI)
        val parcalar = ipv4(host) ?: return AdresSonucu.Red(IP_ORNEGI)
        if (!ozelMi(parcalar)) {
            return AdresSonucu.Red("Bu bir yerel ağ adresi değil.")
        }

        val port = if (uri.port == -1) VARSAYILAN_PORT else uri.port
        if (port !in 1..65535) return AdresSonucu.Red("Port geçersiz.")

        // Adres host ve porttan yeniden kurulur; sonunda eğik çizgi olur.
        return AdresSonucu.Gecerli("http://$host:$port/")
    }

    /** Yalnız dört parçalı, her parçası 0–255 olan IPv4; değilse null. */
    private fun ipv4(host: String): IntArray? {
        val parcalar = host.split('.')
        if (parcalar.size != 4) return null
        // Digits only are allowed, so "+1", " 1" or "0x1" cannot slip through toInt; three digits
        // at most keeps toInt from overflowing.
        if (!parcalar.all { it.length in 1..3 && it.all { c -> c in '0'..'9' } }) return null
        val sayilar = parcalar.map { it.toInt() }
        if (sayilar.any { it !in 0..255 }) return null
        return sayilar.toIntArray()
    }

    /** RFC 1918 özel blokları. */
    private fun ozelMi(p: IntArray): Boolean =
        p[0] == 10 ||
            (p[0] == 172 && p[1] in 16..31) ||
            (p[0] == 192 && p[1] == 168)
}
