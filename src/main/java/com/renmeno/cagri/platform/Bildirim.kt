/*
 * Builds the app's notifications on two channels: a low-importance ongoing one for the connection
 * status and a high-importance one for the pairing-removed warning. kanallariOlustur has to run
 * before either is posted on API 26 and later, because the builders only name channel ids. metin
 * turns a BaglantiOzeti into the status line, and guncelle posts it under BAGLANTI_ID. Both
 * notifications open AnaEtkinlik when tapped.
 */
package com.renmeno.cagri.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.renmeno.cagri.R
import com.renmeno.cagri.ui.AnaEtkinlik

/** Bağlantı servisinin sürekli bildirimi ve eşleşme iptali uyarısı. */
object Bildirim {

    private const val KANAL_BAGLANTI = "baglanti"
    private const val KANAL_UYARI = "uyari"
    /**
     * A fixed id means every guncelle call replaces the one connection notification instead of
     * adding another.
     */
    const val BAGLANTI_ID = 1
    private const val IPTAL_ID = 2

    fun kanallariOlustur(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                NotificationChannel(KANAL_BAGLANTI, "Kasa bağlantısı", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(KANAL_UYARI, "Eşleşme uyarıları", NotificationManager.IMPORTANCE_HIGH),
            ),
        )
    }

    fun baglanti(context: Context, metin: String): Notification =
        NotificationCompat.Builder(context, KANAL_BAGLANTI)
            .setSmallIcon(R.drawable.bildirim)
            .setContentTitle("Kasa bağlantısı")
            .setContentText(metin)
            .setOngoing(true)
            .setContentIntent(ekraniAc(context))
            .build()

    /** Bağlantı kartının sözleriyle tek satır. */
    fun metin(ozet: BaglantiOzeti, subeAdi: String?): String {
        val durum = when {
            // Cancellation is checked first, so a removed pairing shows this text even when
            // ozet.bagli is also true.
            ozet.iptalEdildi -> "Eşleşme kasada kaldırıldı."
            // A null or blank branch name falls back to "Kasa".
            ozet.bagli -> "Bağlı: " + subeAdi.orEmpty().ifBlank { "Kasa" }
            else -> "Kasaya ulaşılamıyor"
        }
        // Example: kuyruk 51 while unreachable gives "Kasaya ulaşılamıyor · 51 çağrı olayı
        // gönderilmeyi bekliyor.", while kuyruk 0 gives the status alone.
        return if (ozet.kuyruk > 0) "$durum · ${ozet.kuyruk} çağrı olayı gönderilmeyi bekliyor." else durum
    }

    fun guncelle(context: Context, metin: String) {
        context.getSystemService(NotificationManager::class.java).notify(BAGLANTI_ID, baglanti(context, metin))
    }

    fun eslesmeIptal(context: Context) {
        val bildirim = NotificationCompat.Builder(context, KANAL_UYARI)
            .setSmallIcon(R.drawable.bildirim)
            .setContentTitle("Eşleşme kasada kaldırıldı")
            .setContentText("Bu telefonu kasada yeni kodla yeniden eşleştirin.")
            .setAutoCancel(true)
            .setContentIntent(ekraniAc(context))
            .build()
        // IPTAL_ID is separate from BAGLANTI_ID, so this warning sits beside the ongoing
        // notification. A repeated call replaces the earlier warning.
        context.getSystemService(NotificationManager::class.java).notify(IPTAL_ID, bildirim)
    }

    /**
     * Request code 0 and an intent with no extras make both notifications resolve to the same
     * PendingIntent.
     */
    private fun ekraniAc(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, AnaEtkinlik::class.java),
        PendingIntent.FLAG_IMMUTABLE,
    )
}
