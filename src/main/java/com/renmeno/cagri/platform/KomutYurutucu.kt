/*
 * Runs one delivered call command. It first works out whether a call is already in progress and
 * whether CALL_PHONE is granted. It then passes these, with the number, its validity time and the
 * server clock, to KomutDenetimi.karar, and places a call only on a Cevir decision. Rejections,
 * security and runtime failures from placeCall all come back as a KomutSonucu instead of
 * propagating.
 */
package com.renmeno.cagri.platform

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import com.renmeno.cagri.cekirdek.KomutDenetimi
import com.renmeno.cagri.cekirdek.KomutDurumu
import com.renmeno.cagri.cekirdek.KomutKarari
import com.renmeno.cagri.cekirdek.KomutSonucu
import com.renmeno.cagri.cekirdek.KomutTeslimi

object KomutYurutucu {

    /**
     * Tek noktadan guvenlik zinciri: [KomutDenetimi] -> meshgul ([izleyiciGorusmede] veya
     * anlik [TelecomManager.isInCall]) -> arama izni -> ara. Reddedilen komut da
     * [KomutSonucu] olarak doner.
     */
    fun yurut(
        context: Context,
        komut: KomutTeslimi,
        kasaSaatiMs: Long,
        izleyiciGorusmede: Boolean,
    ): KomutSonucu {
        val telecom = context.getSystemService(TelecomManager::class.java)
        val okuIzni = HazirlikOkuyucu.izinVar(context, Manifest.permission.READ_PHONE_STATE)

        // A true watcher flag short-circuits, so telecom is not queried.
        val gorusmede = if (izleyiciGorusmede) {
            true
        } else {
            // isInCall is only asked with READ_PHONE_STATE; without it, or if the query throws,
            // busy is taken as false.
            okuIzni && runCatching { telecom.isInCall }.getOrDefault(false)
        }
        val aramaIzni = HazirlikOkuyucu.izinVar(context, Manifest.permission.CALL_PHONE)

        return when (val karar = KomutDenetimi.karar(
            komut.numara,
            komut.gecerlilikAt,
            kasaSaatiMs,
            gorusmede,
            aramaIzni,
        )) {
            is KomutKarari.Reddet -> KomutSonucu(karar.durum, karar.aciklama)
            is KomutKarari.Cevir -> try {
                val uri = Uri.fromParts("tel", karar.numara, null)
                telecom.placeCall(uri, Bundle())
                // CEVRILIYOR only means telecom accepted the request, not that the call connected.
                KomutSonucu(KomutDurumu.CEVRILIYOR, null)
            } catch (e: SecurityException) {
                // Rol/izin tutarsizligi: istisna sizmasin, sonuc olarak raporlanir.
                KomutSonucu(KomutDurumu.IZIN_YOK, "Telefon aramayı reddetti (${e.javaClass.simpleName}).")
            } catch (e: RuntimeException) {
                // Only the exception's class name is reported as the description.
                KomutSonucu(KomutDurumu.HATA, e.javaClass.simpleName)
            }
        }
    }
}
