/*
 * Table-driven unit tests of the pure rules in cekirdek, with no Android runtime involved. They
 * cover address checks, dial-target checks, the order of the command decision, the state window
 * and provisional result, result mapping from the log or from states, log-row matching, QR parsing
 * and number keys. Each map pairs an input with its exact expected result, and the input serves as
 * the assertion message, so a failure names its case.
 */
package com.renmeno.cagri

import com.renmeno.cagri.cekirdek.AdresDenetimi
import com.renmeno.cagri.cekirdek.AdresSonucu.Gecerli
import com.renmeno.cagri.cekirdek.AdresSonucu.Red
import com.renmeno.cagri.cekirdek.AramaHedefi
import com.renmeno.cagri.cekirdek.CagriDurumu.ACIK
import com.renmeno.cagri.cekirdek.CagriDurumu.BOSTA
import com.renmeno.cagri.cekirdek.CagriDurumu.CALIYOR
import com.renmeno.cagri.cekirdek.CagriSonucu
import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.DurumGecisi
import com.renmeno.cagri.cekirdek.DurumKaydi
import com.renmeno.cagri.cekirdek.EslestirmeQr
import com.renmeno.cagri.cekirdek.GeciciSonuc
import com.renmeno.cagri.cekirdek.GunlukSatiri
import com.renmeno.cagri.cekirdek.GunlukTuru
import com.renmeno.cagri.cekirdek.HedefSonucu
import com.renmeno.cagri.cekirdek.KomutDenetimi
import com.renmeno.cagri.cekirdek.KomutDurumu
import com.renmeno.cagri.cekirdek.KomutKarari
import com.renmeno.cagri.cekirdek.NumaraAnahtari
import com.renmeno.cagri.cekirdek.QrIcerigi
import com.renmeno.cagri.cekirdek.SonucCikarimi
import com.renmeno.cagri.cekirdek.SonucKaynagi
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules in cekirdek that pairing, call reporting and call-back commands rest on. */
class CekirdekTest {

    @Test
    fun adresYalnizOzelIpv4iKabulEder() {
        // The shared rejection text for anything that is not a dotted IPv4 address.
        val ip = "Kasa IP adresini girin (ör. 192.168.1.10)."
        mapOf(
            " 192.168.1.10 " to Gecerli("http://192.168.1.10:5180/"),
            "http://10.0.0.7:8080/yol" to Gecerli("http://10.0.0.7:8080/"),
            "172.31.0.1" to Gecerli("http://172.31.0.1:5180/"),
            "" to Red("Kasa adresi boş."),
            "http://10.0.0.1 x" to Red("Adres okunamadı."),
            "https://10.0.0.1" to Red("Kasa bağlantısı http:// ile kurulur."),
            "kasa@10.0.0.1" to Red("Adreste kullanıcı bilgisi olamaz."),
            "kasa.local" to Red(ip),
            "10.0.0.256" to Red(ip),
            "10.0.+1.1" to Red(ip),
            "172.32.0.1" to Red("Bu bir yerel ağ adresi değil."),
            "8.8.8.8" to Red("Bu bir yerel ağ adresi değil."),
            "10.0.0.1:70000" to Red("Port geçersiz."),
        ).forEach { (giris, beklenen) -> assertEquals(giris, beklenen, AdresDenetimi.denetle(giris)) }
    }

    @Test
    fun aramaHedefiYalnizTurkiyeNumarasiniCevirir() {
        // Accepted numbers keep their +90 or leading-0 form with separators removed. The rejected
        // cases cover a blank number, USSD/MMI codes, stray characters, other country codes, a +90
        // number starting 732, short service numbers, and numbers of the wrong length or first
        // digit.
        mapOf(
            "+90 532 123 45 67" to HedefSonucu.Gecerli("+905321234567"),
            "(532) 123-45-67" to HedefSonucu.Gecerli("05321234567"),
            "0212 123 45 67" to HedefSonucu.Gecerli("02121234567"),
            " " to HedefSonucu.Red("Numara boş."),
            "*#06#" to HedefSonucu.Red("USSD/MMI kodu çevrilmez."),
            "0532abc" to HedefSonucu.Red("Numarada izin verilmeyen karakter var."),
            "+1 212 555 0100" to HedefSonucu.Red("Yalnız +90 ile başlayan Türkiye numarası çevrilir."),
            "+90 732 123 45 67" to HedefSonucu.Red("Yalnız +90 ile başlayan Türkiye numarası çevrilir."),
            "112" to HedefSonucu.Red("Kısa ya da servis numarası çevrilmez."),
            "1321234567" to HedefSonucu.Red("Geçersiz numara."),
            "053212345678" to HedefSonucu.Red("Geçersiz numara."),
        ).forEach { (giris, beklenen) -> assertEquals(giris, beklenen, AramaHedefi.denetle(giris)) }
    }

    @Test
    fun komutKarariSiraylaSureyiMesguluHedefiVeIzniDenetler() {
        // The defaults describe a command that can be dialled: saat 99 against the 100 passed as
        // the second argument, not in a call, and permission granted.
        fun karar(numara: String = "05321234567", saat: Long = 99, gorusmede: Boolean = false, izin: Boolean = true) =
            KomutDenetimi.karar(numara, 100, saat, gorusmede, izin)
        assertEquals(KomutKarari.Cevir("05321234567"), karar())
        // saat equal to 100 already fails, and this outranks being in a call.
        assertEquals(KomutDurumu.HATA, (karar(saat = 100, gorusmede = true) as KomutKarari.Reddet).durum)
        // Being busy outranks a rejected target.
        assertEquals(KomutDurumu.MESGUL, (karar(gorusmede = true, numara = "112") as KomutKarari.Reddet).durum)
        // A rejected target outranks missing permission and carries the target's own rejection
        // text.
        assertEquals(KomutKarari.Reddet(KomutDurumu.HEDEF_REDDEDILDI, "Kısa ya da servis numarası çevrilmez."), karar("112", izin = false))
        // Missing permission decides only when every earlier check passes.
        assertEquals(KomutDurumu.IZIN_YOK, (karar(izin = false) as KomutKarari.Reddet).durum)
    }

    @Test
    fun durumDizisiVePenceresi() {
        // Ringing followed by ACIK counts as answered, and a leading BOSTA does not change that.
        assertEquals(GeciciSonuc.CEVAPLANDI, DurumGecisi.geciciSonuc(listOf(BOSTA, CALIYOR, CALIYOR, ACIK, BOSTA)))
        assertEquals(GeciciSonuc.ACILMADI, DurumGecisi.geciciSonuc(listOf(CALIYOR, BOSTA)))
        // ACIK without any ringing stays undetermined, and so does an empty list.
        assertEquals(GeciciSonuc.BELIRSIZ, DurumGecisi.geciciSonuc(listOf(BOSTA, ACIK, BOSTA)))
        assertEquals(GeciciSonuc.BELIRSIZ, DurumGecisi.geciciSonuc(emptyList()))

        // The records are listed out of time order. The expected windows show that pencere orders
        // them by zamanMs: 0 BOSTA, 10 CALIYOR, 20 ACIK, 30 BOSTA, 40 CALIYOR.
        val kayitlar = listOf(
            DurumKaydi(CALIYOR, 40), DurumKaydi(BOSTA, 0), DurumKaydi(ACIK, 20), DurumKaydi(CALIYOR, 10), DurumKaydi(BOSTA, 30),
        )
        // Each window starts at the record in effect at the given time (the last at or before it,
        // or the first after it when there is none) and runs to the next BOSTA, or to the end.
        // From 5 that is 0 to 30, from 10 it is 10 to 30, from -1 it is 0 to 30, and from 35 it is
        // 30 and 40.
        assertEquals(listOf(BOSTA, CALIYOR, ACIK, BOSTA), DurumGecisi.pencere(kayitlar, 5))
        assertEquals(listOf(CALIYOR, ACIK, BOSTA), DurumGecisi.pencere(kayitlar, 10))
        assertEquals(listOf(BOSTA, CALIYOR, ACIK, BOSTA), DurumGecisi.pencere(kayitlar, -1))
        assertEquals(listOf(BOSTA, CALIYOR), DurumGecisi.pencere(kayitlar, 35))
    }

    @Test
    fun sonucGunluktenYaDaDurumdan() {
        // The expected list follows GunlukTuru.entries order, so adding or reordering an entry
        // changes it.
        assertEquals(
            listOf(
                CagriSonucu.CEVAPLANDI, CagriSonucu.GIDEN, CagriSonucu.CEVAPSIZ, CagriSonucu.SESLI_MESAJ,
                CagriSonucu.REDDEDILDI, CagriSonucu.ENGELLENDI, CagriSonucu.BASKA_CIHAZDA, CagriSonucu.BELIRSIZ,
            ),
            GunlukTuru.entries.map { SonucCikarimi.gunluktenSonuc(it) },
        )
        // For an outgoing call, an answered sequence still reports GIDEN.
        assertEquals(CagriSonucu.GIDEN to SonucKaynagi.DURUM, SonucCikarimi.durumdanSonuc(CagriYonu.GIDEN, GeciciSonuc.CEVAPLANDI))
        assertEquals(CagriSonucu.CEVAPLANDI to SonucKaynagi.DURUM, SonucCikarimi.durumdanSonuc(CagriYonu.GELEN, GeciciSonuc.CEVAPLANDI))
        assertEquals(CagriSonucu.CEVAPSIZ to SonucKaynagi.DURUM, SonucCikarimi.durumdanSonuc(CagriYonu.BILINMIYOR, GeciciSonuc.ACILMADI))
        // An undetermined sequence gives source YOK, not DURUM.
        assertEquals(CagriSonucu.BELIRSIZ to SonucKaynagi.YOK, SonucCikarimi.durumdanSonuc(CagriYonu.GELEN, GeciciSonuc.BELIRSIZ))

        // Around start 1_000_000 the rows are: CEVAPSIZ 4_000 ms after, GELEN 10_000 ms after,
        // GIDEN exactly at the start, one row with another number, and GELEN 10_001 ms before.
        val yakin = GunlukSatiri("5321234567", 1_004_000, GunlukTuru.CEVAPSIZ, 0)
        val satirlar = listOf(
            GunlukSatiri("5321234567", 1_010_000, GunlukTuru.GELEN, 5),
            yakin,
            GunlukSatiri("5321234567", 1_000_000, GunlukTuru.GIDEN, 9),
            GunlukSatiri("5550000000", 1_000_000, GunlukTuru.GELEN, 9),
            GunlukSatiri("5321234567", 989_999, GunlukTuru.GELEN, 9),
        )
        // For an incoming call the GIDEN row at distance 0 is passed over, and the nearer of the
        // remaining same-key rows wins: 4_000 ms beats 10_000 ms.
        assertEquals(yakin, SonucCikarimi.gunlukEslestir(1_000_000, "5321234567", false, satirlar))
        // Without that row, the GELEN row 10_000 ms after is chosen over the one 10_001 ms before.
        assertEquals(satirlar[0], SonucCikarimi.gunlukEslestir(1_000_000, "5321234567", false, satirlar - yakin))
        // For an outgoing call only the GIDEN row is chosen.
        assertEquals(satirlar[2], SonucCikarimi.gunlukEslestir(1_000_000, "5321234567", true, satirlar))
        // A null key, as for a hidden number, matches no row.
        assertEquals(null, SonucCikarimi.gunlukEslestir(1_000_000, null, false, satirlar))
    }

    @Test
    fun eslestirmeQrVeNumaraAnahtari() {
        // Surrounding spaces and the trailing newline are trimmed before the scheme and the a and
        // k values are read.
        assertEquals(QrIcerigi("10.0.0.5:5180", "123456"), EslestirmeQr.coz(" ctrcagri://esles?a=10.0.0.5:5180&k=123456\n"))
        // Each of these is rejected: a wrong scheme, a five-digit code, a 65-character address,
        // and an extra parameter.
        listOf(
            "http://esles?a=10.0.0.5&k=123456",
            "ctrcagri://esles?a=10.0.0.5&k=12345",
            "ctrcagri://esles?a=${"1".repeat(65)}&k=123456",
            "ctrcagri://esles?a=10.0.0.5&x=1&k=123456",
        ).forEach { assertEquals(it, null, EslestirmeQr.coz(it)) }

        // The key for a +90 number is its ten digits after +90. A short number stays as it is, and
        // non-numeric text or null gives null.
        assertEquals("5321234567", NumaraAnahtari.anahtar("+90 532 123 4567"))
        assertEquals("112", NumaraAnahtari.anahtar("112"))
        assertEquals(null, NumaraAnahtari.anahtar("gizli"))
        assertEquals(null, NumaraAnahtari.anahtar(null))
    }
}
