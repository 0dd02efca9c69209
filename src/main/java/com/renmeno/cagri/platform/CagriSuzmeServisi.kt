/*
 * Runs in the call-screening role. Every screened call is allowed through unchanged, and then, if
 * a pairing exists, it is recorded through CagriIzleyici.kaydet with its direction, number
 * presentation and line. CagriIzleyici's ring handler finds this record and skips its own
 * numberless registration.
 */
package com.renmeno.cagri.platform

import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.TelecomManager
import com.renmeno.cagri.cagri
import com.renmeno.cagri.cekirdek.CagriYonu
import com.renmeno.cagri.cekirdek.Sunum

/**
 * Arayan kimliği (çağrı süzme) rolüyle her çağrıyı olduğu gibi geçirir; telefon eşliyse çağrıyı
 * numarası ve sunumuyla kaydeder.
 */
class CagriSuzmeServisi : CallScreeningService() {

    override fun onScreenCall(ayrinti: Call.Details) {
        // The allow response is sent first, so neither a missing pairing nor the recording work
        // delays the call.
        respondToCall(ayrinti, CallResponse.Builder().build())
        if (cagri.ayarlar.eslesme == null) return
        // Only PRESENTATION_ALLOWED counts as NORMAL, and any constant not listed becomes
        // BILINMIYOR.
        val sunum = when (ayrinti.handlePresentation) {
            TelecomManager.PRESENTATION_ALLOWED -> Sunum.NORMAL
            TelecomManager.PRESENTATION_RESTRICTED -> Sunum.GIZLI
            TelecomManager.PRESENTATION_PAYPHONE -> Sunum.ANKESORLU
            TelecomManager.PRESENTATION_UNAVAILABLE -> Sunum.ULASILAMAZ
            else -> Sunum.BILINMIYOR
        }
        // The number is passed only when the presentation is NORMAL, so hidden or unavailable
        // callers are recorded with a null number. The line is the PhoneAccountHandle id. A
        // direction other than incoming or outgoing becomes BILINMIYOR.
        CagriIzleyici.kaydet(
            this,
            when (ayrinti.callDirection) {
                Call.Details.DIRECTION_INCOMING -> CagriYonu.GELEN
                Call.Details.DIRECTION_OUTGOING -> CagriYonu.GIDEN
                else -> CagriYonu.BILINMIYOR
            },
            sunum,
            ayrinti.handle?.schemeSpecificPart?.takeIf { sunum == Sunum.NORMAL },
            ayrinti.accountHandle?.id,
        )
    }
}
