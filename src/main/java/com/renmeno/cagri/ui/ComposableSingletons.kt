/*
 * Holds fixed composable lambdas with the screen's Turkish texts as fields of one object, so each
 * lambda is created once and can be passed as slot content without being rebuilt. The receiver
 * type of each lambda decides where it can be used: LazyItemScope ones fit lazy list items,
 * RowScope ones fit row slots such as button content, and receiverless ones fit plain slots such
 * as labels and titles.
 */
package com.renmeno.cagri.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lambdas extracted from composable functions.
 */
object ComposableSingletons {

  /**
   * The 12 dp top padding is the only spacing this heading carries, so it sets the gap above the
   * title within the list.
   */
  internal val baslik: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "CTR Çağrı",
      modifier = Modifier.padding(top = 12.dp),
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.headlineSmall,
    )
  }

  internal val sonCagrilarBasligi: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Son çağrılar",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  /**
   * Shows only text, with no layout of its own.
   */
  internal val bosGecmisYazisi: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Henüz çağrı yok.",
      style = MaterialTheme.typography.bodyMedium,
    )
  }

  /**
   * Adds a fixed 24 dp vertical gap.
   */
  internal val bosluk: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  internal val uygulamaAyarlariYazisi: @Composable RowScope.() -> Unit = {
    Text("İzin penceresi açılmıyorsa: Uygulama ayarları")
  }

  internal val qrOkutYazisi: @Composable RowScope.() -> Unit = {
    Text("QR okut")
  }

  /**
   * The hint shows the expected host:port form.
   */
  internal val adresEtiketi: @Composable () -> Unit = {
    Text("Kasa adresi (ör. 192.168.1.110:5180)")
  }

  internal val kodEtiketi: @Composable () -> Unit = {
    Text("Eşleştirme kodu (6 hane)")
  }

  internal val adEtiketi: @Composable () -> Unit = {
    Text("Telefonun adı (kasada görünür)")
  }

  internal val baglanYazisi: @Composable RowScope.() -> Unit = {
    Text("Bağlan")
  }

  internal val eslesmeyiKaldirYazisi: @Composable RowScope.() -> Unit = {
    Text("Eşleşmeyi kaldır")
  }

  internal val kaldirYazisi: @Composable RowScope.() -> Unit = {
    Text("Kaldır")
  }

  internal val vazgecYazisi: @Composable RowScope.() -> Unit = {
    Text("Vazgeç")
  }

  internal val kaldirmaBasligi: @Composable () -> Unit = {
    Text("Eşleşme kaldırılsın mı?")
  }

  internal val kaldirmaMetni: @Composable () -> Unit = {
    Text("Bu telefon kasaya çağrı bildirmeyi bırakır. Kasadaki kaydı da Ayarlar \u2192 Sistem\u2019den kaldırın.")
  }
}
