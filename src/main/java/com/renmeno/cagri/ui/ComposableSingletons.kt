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
   * Each lambda here holds no state, so one shared instance can serve every composition instead of
   * a new one per call.
   */
  internal val `lambda$3304338`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "CTR Çağrı",
      modifier = Modifier.padding(top = 12.dp),
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.headlineSmall,
    )
  }

  internal val `lambda$_1263411923`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Son çağrılar",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  /**
   * Empty-state text, meant for when the recent-call list has no entries.
   */
  internal val `lambda$802179336`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Henüz çağrı yok.",
      style = MaterialTheme.typography.bodyMedium,
    )
  }

  /**
   * Adds a fixed 24 dp gap as its own list item.
   */
  internal val `lambda$939469195`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  internal val `lambda$_1352597700`: @Composable RowScope.() -> Unit = {
    Text("İzin penceresi açılmıyorsa: Uygulama ayarları")
  }

  internal val `lambda$1617608296`: @Composable RowScope.() -> Unit = {
    Text("QR okut")
  }

  internal val `lambda$744214800`: @Composable () -> Unit = {
    Text("Kasa adresi (ör. 192.168.1.110:5180)")
  }

  /**
   * The label promises six characters; this lambda does not enforce that length.
   */
  internal val `lambda$_90718905`: @Composable () -> Unit = {
    Text("Eşleştirme kodu (6 hane)")
  }

  internal val `lambda$_1913906168`: @Composable () -> Unit = {
    Text("Telefonun adı (kasada görünür)")
  }

  internal val `lambda$2020082406`: @Composable RowScope.() -> Unit = {
    Text("Bağlan")
  }

  internal val `lambda$_104463610`: @Composable RowScope.() -> Unit = {
    Text("Eşleşmeyi kaldır")
  }

  internal val `lambda$2088000888`: @Composable RowScope.() -> Unit = {
    Text("Kaldır")
  }

  internal val `lambda$1139948922`: @Composable RowScope.() -> Unit = {
    Text("Vazgeç")
  }

  internal val `lambda$1622956543`: @Composable () -> Unit = {
    Text("Eşleşme kaldırılsın mı?")
  }

  /**
   * Unpairing only stops this phone from reporting calls; the text tells the user to also remove
   * the phone's record at the till.
   */
  internal val `lambda$1148930560`: @Composable () -> Unit = {
    Text("Bu telefon kasaya çağrı bildirmeyi bırakır. Kasadaki kaydı da Ayarlar \u2192 Sistem\u2019den kaldırın.")
  }
}
