/*
 * Suspending reader that returns the call history from uygulama.depo, passing SON_CAGRI to gecmis
 * as its argument.
 */
package com.renmeno.cagri.ui

import com.renmeno.cagri.CagriUygulamasi
import com.renmeno.cagri.veri.GecmisCagri
import kotlinx.coroutines.CoroutineScope

/** Depodaki çağrı geçmişini 30 kayıt sınırıyla getirir. */
internal class GecmisOkuyucu(
    private val uygulama: CagriUygulamasi,
) : suspend (CoroutineScope) -> List<GecmisCagri> {
    override suspend fun invoke(kapsam: CoroutineScope): List<GecmisCagri> = uygulama.depo.gecmis(SON_CAGRI)
}
