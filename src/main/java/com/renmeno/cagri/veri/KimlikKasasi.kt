/*
 * Keeps the device token encrypted with AES-GCM under a key held in Android Keystore. yaz encrypts
 * the token and saves the IV followed by the ciphertext as Base64 in a private preferences file.
 * oku splits those bytes back into the 12-byte IV and the ciphertext with its 128-bit tag. anahtar
 * creates the key on first use and returns the stored one afterwards.
 */
package com.renmeno.cagri.veri

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.core.content.edit
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Eşleşmenin döndürdüğü cihaz jetonunu, Android Keystore'daki AES anahtarıyla şifreleyip
 * SharedPreferences'ta saklar.
 */
class KimlikKasasi(context: Context) {
    private val tercih = context.getSharedPreferences("kimlik", Context.MODE_PRIVATE)

    /** Saklı jeton; yoksa null. */
    fun oku(): String? {
        // With no stored value it returns null before touching the Keystore.
        val kayit = Base64.getDecoder().decode(tercih.getString(JETON, null) ?: return null)
        val sifre = Cipher.getInstance(DONUSUM)
        // If the stored bytes were altered or the key differs, the tag check fails and doFinal
        // throws.
        sifre.init(Cipher.DECRYPT_MODE, anahtar(), GCMParameterSpec(ETIKET_BIT, kayit, 0, IV_BAYT))
        // Example: a 5-byte token is stored as 12 IV bytes + 5 ciphertext bytes + 16 tag bytes =
        // 33 bytes, and the slice decrypted here is the last 21.
        return String(sifre.doFinal(kayit, IV_BAYT, kayit.size - IV_BAYT), Charsets.UTF_8)
    }

    fun yaz(jeton: String) {
        val sifre = Cipher.getInstance(DONUSUM)
        // Keystore anahtarında IV'yi şifreleyici üretir; kayıt IV + şifreli metindir.
        sifre.init(Cipher.ENCRYPT_MODE, anahtar())
        val kayit = sifre.iv + sifre.doFinal(jeton.toByteArray(Charsets.UTF_8))
        // commit = true writes synchronously, so the token is on disk when yaz returns.
        tercih.edit(commit = true) { putString(JETON, Base64.getEncoder().encodeToString(kayit)) }
    }

    /**
     * Only the preference entry is removed, and the Keystore key remains for the next yaz.
     */
    fun sil() = tercih.edit(commit = true) { remove(JETON) }

    private fun anahtar(): SecretKey {
        // load(null) must be called before the AndroidKeyStore can be queried.
        val depo = KeyStore.getInstance(DEPO).apply { load(null) }
        (depo.getKey(TAKMA_AD, null) as SecretKey?)?.let { return it }
        val uretici = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, DEPO)
        // The key is restricted to GCM with no padding, matching DONUSUM, for both encryption and
        // decryption.
        uretici.init(
            KeyGenParameterSpec.Builder(TAKMA_AD, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return uretici.generateKey()
    }

    private companion object {
        const val DEPO = "AndroidKeyStore"
        const val TAKMA_AD = "cagri-jeton"
        const val JETON = "jeton"
        const val DONUSUM = "AES/GCM/NoPadding"
        const val ETIKET_BIT = 128
        const val IV_BAYT = 12
    }
}
