// Stand-in for the phone's Android Keystore, which Robolectric lacks: a JCA provider under the name
// "AndroidKeyStore" that makes AES keys and keeps them in memory, with only what KimlikKasasi calls.
// anahtar-deposu.security registers it in every Robolectric run (surefire's argLine).
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidAnahtarDeposu : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Depo::class.java.name)
        put("KeyGenerator.AES", Uretici::class.java.name)
    }

    private companion object {
        /**
         * Keys live only in this static map, so they vanish when the process ends and are shared
         * between tests in one JVM, whereas the Android Keystore keeps them on the device.
         */
        val anahtarlar = ConcurrentHashMap<String, SecretKey>()
        fun yok(): Nothing = throw UnsupportedOperationException("KimlikKasasi bunu çağırmaz")
    }

    class Depo : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = anahtarlar[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = yok()
        override fun engineGetCertificate(alias: String): Certificate = yok()
        override fun engineGetCreationDate(alias: String): Date = yok()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = yok()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = yok()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = yok()
        override fun engineDeleteEntry(alias: String) = yok()
        override fun engineAliases(): Enumeration<String> = yok()
        override fun engineContainsAlias(alias: String): Boolean = yok()
        override fun engineSize(): Int = yok()
        override fun engineIsKeyEntry(alias: String): Boolean = yok()
        override fun engineIsCertificateEntry(alias: String): Boolean = yok()
        override fun engineGetCertificateAlias(cert: Certificate): String = yok()
        override fun engineStore(stream: OutputStream, password: CharArray?) = yok()
    }

    class Uretici : KeyGeneratorSpi() {
        private var takmaAd: String? = null

        // The spec is Android's KeyGenParameterSpec from Robolectric's sandbox, read by reflection.
        override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) {
            takmaAd = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
        }
        override fun engineInit(random: SecureRandom?) = yok()
        override fun engineInit(keysize: Int, random: SecureRandom?) = yok()

        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { anahtarlar[takmaAd!!] = it }
    }
}
