/*
 * Reads the app's current readiness into one Hazirlik snapshot: whether the call-screening role
 * exists and is held, whether each required runtime permission is granted, and whether battery
 * optimization is ignored for this package. izinVar is the single permission check, and oku uses
 * it for every entry in GEREKLI_IZINLER.
 */
package com.renmeno.cagri.platform

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat

object HazirlikOkuyucu {

    /** Uygulamanin calismasi icin istenen calisma zamani izinleri. */
    val GEREKLI_IZINLER: List<String> = buildList {
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.READ_CONTACTS)
        add(Manifest.permission.CALL_PHONE)
        // POST_NOTIFICATIONS yalniz API 33+ (runtime izni); dusuk surumde yoktur, ekleme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun izinVar(context: Context, izin: String): Boolean =
        ContextCompat.checkSelfPermission(context, izin) == PackageManager.PERMISSION_GRANTED

    fun oku(context: Context): Hazirlik {
        val rolYoneticisi = context.getSystemService(RoleManager::class.java)
        val rolKullanilabilir = rolYoneticisi.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
        val rolVar = rolYoneticisi.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)

        val izinler = buildMap {
            // Keys keep only the text after the last dot, so "android.permission.READ_CONTACTS" is
            // stored as "READ_CONTACTS" with its grant state.
            GEREKLI_IZINLER.forEach { izin -> put(izin.substringAfterLast('.'), izinVar(context, izin)) }
        }

        val guc = context.getSystemService(PowerManager::class.java)
        // Checks the exemption for this app's own package name only.
        val pilMuaf = guc.isIgnoringBatteryOptimizations(context.packageName)

        return Hazirlik(rolKullanilabilir, rolVar, izinler, pilMuaf)
    }
}
