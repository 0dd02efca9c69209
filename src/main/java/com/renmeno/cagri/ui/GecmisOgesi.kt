/*
 * Holds the history list and, when invoked for a lazy-list position, draws that entry with
 * GecmisSatiri.
 */
package com.renmeno.cagri.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renmeno.cagri.veri.GecmisCagri

/** Geçmiş listesinde verilen konumdaki çağrıyı satır olarak çizer. */
class GecmisOgesi(
    private val items: List<GecmisCagri>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        GecmisSatiri(items[index])
    }
}
