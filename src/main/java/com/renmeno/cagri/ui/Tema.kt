/*
 * Supplies the app's Material theme: the system dark-mode setting picks a dark or light color
 * scheme, both with Turuncu as primary and secondary, and content renders inside MaterialTheme.
 */
package com.renmeno.cagri.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Uygulamanın marka rengi (#f08c00 vurgu) ve koyu/açık duruma göre tema. */
private val Turuncu = Color(0xFFF08C00)
private val KoyuZemin = Color(0xFF181A18)
private val KoyuYuzey = Color(0xFF232523)
/**
 * Public, unlike the colors above.
 */
val Yesil = Color(0xFF2E7D32)

@Composable
fun CagriTemasi(icerik: @Composable () -> Unit) {
    val koyu = isSystemInDarkTheme()
    val renkler =
        if (koyu)
            // Only the dark scheme overrides background and surface; the light one keeps Material
            // defaults.
            darkColorScheme(
                primary = Turuncu,
                secondary = Turuncu,
                background = KoyuZemin,
                surface = KoyuYuzey,
            )
        else lightColorScheme(primary = Turuncu, secondary = Turuncu)
    MaterialTheme(colorScheme = renkler, content = icerik)
}
