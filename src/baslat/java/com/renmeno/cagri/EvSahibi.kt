package com.renmeno.cagri

import android.app.Service
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The phone's part that Robolectric leaves to its host: keeps the main looper going and starts and
 * stops the services that the app asks for, as Android would.
 */
class EvSahibi {
    private val servisler = mutableMapOf<String, ServiceController<out Service>>()

    /**
     * This is a do-while, so one round always runs, even when ms is 0 or negative. Each round
     * starts at most one requested service, stops at most one, then idles the main looper.
     */
    fun calistir(ms: Long) {
        val uygulama = shadowOf(RuntimeEnvironment.getApplication())
        val bitis = System.currentTimeMillis() + ms
        do {
            uygulama.nextStartedService?.let { niyet ->
                val ad = niyet.component!!.className
                @Suppress("UNCHECKED_CAST")
                servisler.getOrPut(ad) { Robolectric.buildService(Class.forName(ad) as Class<Service>, niyet).create() }
                    .startCommand(0, 1)
            }
            uygulama.nextStoppedService?.let { servisler.remove(it.component!!.className)?.destroy() }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < bitis)
    }

    /** Keeps the phone running until [kosul] holds, [sinirMs] at most. */
    fun bekle(sinirMs: Long = 15_000, kosul: () -> Boolean) {
        val son = System.currentTimeMillis() + sinirMs
        // A condition that already holds returns at once, without running the looper.
        while (!kosul()) {
            // Throws IllegalStateException once sinirMs has passed with the condition still false.
            check(System.currentTimeMillis() < son) { "beklenen olmadı" }
            calistir(50)
        }
    }

    /**
     * Destroys every service still held, in map order.
     */
    fun kapat() = servisler.values.forEach { it.destroy() }
}
