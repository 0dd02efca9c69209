// Stand-in for the camera code scanner of Google Play services, a device that Robolectric can't run:
// a shadow of GmsBarcodeScanning (robolectric.properties) whose scanner hands qrTara's listeners the
// text that a run (-Dqr=...) or a test gives it in [metin], or a failure when that is null.
package stubs

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GmsBarcodeScanning::class)
class KodTarayiciYerine {
    companion object {
        @JvmStatic
        var metin: String? = System.getProperty("qr")

        @JvmStatic
        @Implementation
        fun getClient(context: Context, secenek: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
            override fun startScan(): Task<Barcode> =
                metin?.let { Tasks.forResult(Barcode(kaynak(it))) } ?: Tasks.forException(Exception("Tarama başarısız"))

            override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        }

        private fun kaynak(icerik: String) = Proxy.newProxyInstance(
            BarcodeSource::class.java.classLoader,
            arrayOf(BarcodeSource::class.java),
        ) { _, yontem, _ ->
            when (yontem.name) {
                "getRawValue", "getDisplayValue" -> icerik
                "getFormat" -> Barcode.FORMAT_QR_CODE
                "getValueType" -> Barcode.TYPE_TEXT
                else -> null
            }
        } as BarcodeSource
    }
}
