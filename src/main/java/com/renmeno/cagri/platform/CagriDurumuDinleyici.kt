/*
 * Bridges PhoneStateListener to a callback. Each call-state change reported by TelephonyManager is
 * mapped to a CagriDurumu and passed to bildir on the main executor. baslat registers only when
 * READ_PHONE_STATE is granted, and durdur unregisters the same listener instance.
 */
package com.renmeno.cagri.platform

import android.Manifest
import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.renmeno.cagri.cekirdek.CagriDurumu

/** Telefonun çağrı durumu değişimlerini [bildir]e iletir. */
@Suppress("DEPRECATION")
class CagriDurumuDinleyici(private val context: Context, private val bildir: (CagriDurumu) -> Unit) {

    private val telefon = context.getSystemService(TelephonyManager::class.java)

    private val dinleyici = object : PhoneStateListener(context.mainExecutor) {
        override fun onCallStateChanged(durum: Int, numara: String?) {
            bildir(
                when (durum) {
                    // Only RINGING and OFFHOOK are named, so IDLE and any other value map to
                    // BOSTA.
                    TelephonyManager.CALL_STATE_RINGING -> CagriDurumu.CALIYOR
                    TelephonyManager.CALL_STATE_OFFHOOK -> CagriDurumu.ACIK
                    else -> CagriDurumu.BOSTA
                },
            )
        }
    }

    /** READ_PHONE_STATE yoksa kaydolmaz ve false döner. */
    fun baslat(): Boolean {
        if (!HazirlikOkuyucu.izinVar(context, Manifest.permission.READ_PHONE_STATE)) return false
        telefon.listen(dinleyici, PhoneStateListener.LISTEN_CALL_STATE)
        return true
    }

    /**
     * LISTEN_NONE on the same instance stops the callbacks; calling it without a prior baslat is
     * harmless to the listener state.
     */
    fun durdur() = telefon.listen(dinleyici, PhoneStateListener.LISTEN_NONE)
}
