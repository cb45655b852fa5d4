/*
 * Wraps Android Keystore encryption of strings, with the cipher picked by a stored algorithm
 * preference: AES/CBC/PKCS7 with a keystore secret key, or RSA/ECB/PKCS1 with a keystore key pair.
 * encrypt and decrypt read that preference through checkAES and getCipherAlgorithm, then get their
 * key from getPublicKey or getPrivateKey. Those two load the store through getKeyStore and create
 * the key under the alias resource when it is absent. Both ends must see the same preference
 * value, because only AES output carries the Base64 IV prefix that decrypt splits off.
 */
package com.dratefen.stressscan.controller.utils

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.dratefen.stressscan.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.security.auth.x500.X500Principal
import timber.log.Timber

/**
 * 鍵操作関連で使う処理を集めた共通クラス
 */
object KeyUtil {
    /**
     * Fallback IV bytes, used by decrypt only when an AES ciphertext has no IV prefix.
     */
    const val IV = "3359748250300290"

    /**
     * KeyProvider
     */
    const val KEY_PROVIDER = "AndroidKeyStore"

    /**
     * ALGORITHM_AES
     */
    const val ALGORITHM_AES = "ALGORITHM_AES"

    /**
     * ALGORITHM_RSA
     */
    const val ALGORITHM_RSA = "ALGORITHM_RSA"

    /**
     * IVと暗号文の区切り文字
     */
    private const val IV_SEPARATOR = ':'


    /**
     * 公開鍵を使用して暗号化
     *
     * @param   targetStr 暗号化対象文字列
     * @param   context   アプリケーションコンテキスト
     * @return  暗号化済み文字列
     */
    fun encrypt(targetStr: String, context: Context): String {
        // Below API 18 the input is returned unchanged; from API 18 up, any exception is logged
        // and the result is an empty string, not the input.
        var result = targetStr
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            var encryptString = ""
            try {
                val publicKey = getPublicKey(context)
                // The transformation and the key type both follow the same preference, so AES gets
                // "AES/CBC/PKCS7Padding" with the secret key.
                val cipher = Cipher.getInstance(getCipherAlgorithm(context))
                var ivPrefix = ""
                if (checkAES(context)) {
                    // No IV is passed because the key requires randomized encryption, so the
                    // keystore rejects a caller IV and makes its own, which cipher.iv then reads
                    // back.
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey)
                    // NO_WRAP keeps the IV on one line, and ':' is not in the Base64 alphabet, so
                    // decrypt can split on the first separator.
                    ivPrefix = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + IV_SEPARATOR
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey)
                }
                val outputStream = ByteArrayOutputStream()
                val cipherOutputStream = CipherOutputStream(outputStream, cipher)
                cipherOutputStream.write(targetStr.toByteArray())
                // Closing flushes the final padded block; without it the last block would be
                // missing from outputStream.
                cipherOutputStream.close()
                // AES result looks like "<ivBase64>:<dataBase64>", RSA result is just
                // "<dataBase64>"; DEFAULT may insert line breaks, which Base64.decode accepts.
                encryptString = ivPrefix + Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
            } catch (e: Exception) {
                Timber.e("KeyUtil encrypt error = " + e.message, e)
            }

            result = encryptString
        }
        return result
    }

    /**
     * 秘密鍵を使用して復号
     *
     * @param   encryptStr 暗号化済み文字列
     * @param   context   アプリケーションコンテキスト
     * @return  復号済み文字列
     */
    fun decrypt(encryptStr: String, context: Context): String {
        // Same API gate and the same empty-string-on-error rule as encrypt.
        var result = encryptStr
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            var decryptString = ""
            try {
                val privateKey = getPrivateKey(context)
                val cipher = Cipher.getInstance(getCipherAlgorithm(context))
                var encryptedData = encryptStr
                if (checkAES(context)) {
                    // Only the first ':' counts; for "abc=:xyz" the IV is decoded from "abc=" and
                    // the data is "xyz".
                    val separatorIndex = encryptStr.indexOf(IV_SEPARATOR)
                    val iv = if (separatorIndex >= 0) {
                        encryptedData = encryptStr.substring(separatorIndex + 1)
                        Base64.decode(encryptStr.substring(0, separatorIndex), Base64.DEFAULT)
                    } else {
                        // Input with no separator is decoded whole as data, with the constant IV.
                        IV.toByteArray()
                    }
                    cipher.init(Cipher.DECRYPT_MODE, privateKey, IvParameterSpec(iv))
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, privateKey)
                }
                val encryptedStream = ByteArrayInputStream(Base64.decode(encryptedData, Base64.DEFAULT))
                val cipherInputStream = CipherInputStream(encryptedStream, cipher)
                val outputStream = ByteArrayOutputStream()
                // Reads one byte at a time until -1; the padding is checked and stripped when the
                // stream reaches its end.
                do {
                    val nextByte = cipherInputStream.read()
                    if (nextByte == -1) {
                        break
                    }
                    outputStream.write(nextByte)
                } while (true)
                outputStream.close()
                // encrypt used Kotlin's toByteArray(), which is UTF-8 by default, so both sides
                // agree on the charset.
                decryptString = outputStream.toString("UTF-8")
            } catch (e: Exception) {
                Timber.e("KeyUtil decrypt error = " + e.message, e)
            }
            result = decryptString
        }
        return result
    }

    /**
     * 公開鍵を取得
     *
     * @param   context   アプリケーションコンテキスト
     * @return  公開鍵
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class
    )
    /**
     * In AES mode this and getPrivateKey return the same secret key; in RSA mode the public key
     * comes from the stored certificate. When the alias is missing, a new key is made. When the
     * store could not be loaded, a new key is also made on every call.
     */
    private fun getPublicKey(context: Context): Key {
        val keyStore = getKeyStore()
        val alias = getAlias(context)
        if (checkAES(context)) {
            return if (keyStore != null && keyStore.getKey(alias, null) != null) {
                keyStore.getKey(alias, null)
            } else {
                val key = createSecretKey(context)
                keyStore?.setKeyEntry(alias, key, null, null)
                key
            }
        } else {
            return if (keyStore != null && keyStore.containsAlias(alias)) {
                keyStore.getCertificate(alias).publicKey
            } else {
                createKey(context).public
            }
        }
    }

    /**
     * 秘密鍵を取得
     *
     * @param   context   アプリケーションコンテキスト
     * @return  秘密鍵
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class
    )
    /**
     * Mirrors getPublicKey; in RSA mode the stored entry is read through getKey and cast to
     * PrivateKey.
     */
    private fun getPrivateKey(context: Context): Key {
        val keyStore = getKeyStore()
        val alias = getAlias(context)
        if (checkAES(context)) {
            return if (keyStore != null && keyStore.getKey(alias, null) != null) {
                keyStore.getKey(alias, null)
            } else {
                val key = createSecretKey(context)
                keyStore?.setKeyEntry(alias, key, null, null)
                key
            }
        } else {
            return if (keyStore != null && keyStore.containsAlias(alias)) {
                keyStore.getKey(alias, null) as PrivateKey
            } else {
                createKey(context).private
            }
        }
    }

    /**
     * KeyStoreを取得
     *
     * @return  KeyStore
     */
    private fun getKeyStore(): KeyStore? {
        // Returns null only when getInstance fails; if load fails, the error is logged and the
        // unloaded instance is still returned.
        var keyStore: KeyStore? = null
        try {
            keyStore = KeyStore.getInstance(KEY_PROVIDER)
            keyStore!!.load(null)
        } catch (e: IOException) {
            Timber.e("KeyUtil getKeyStore IOException error = " + e.message, e)
        } catch (e: GeneralSecurityException) {
            Timber.e("KeyUtil getKeyStore GeneralSecurityException error = " + e.message, e)
        }

        return keyStore
    }

    /**
     * RSA用キーペアを作成
     *
     * @param   context   アプリケーションコンテキスト
     * @return  RSA用キーペア
     */
    @Throws(InvalidAlgorithmParameterException::class)
    private fun createKey(context: Context): KeyPair {
        // Lookup failures are only logged, so kpg stays null and the !! below throws
        // NullPointerException, which encrypt and decrypt catch; an
        // InvalidAlgorithmParameterException from initialize propagates.
        var kpg: KeyPairGenerator? = null
        try {
            kpg = KeyPairGenerator.getInstance("RSA", KEY_PROVIDER)
            kpg.initialize(createKeyPairGeneratorSpec(context))
        } catch (e: NoSuchAlgorithmException) {
            Timber.e("KeyUtil createKey NoSuchAlgorithmException error = " + e.message, e)
        } catch (e: NoSuchProviderException) {
            Timber.e("KeyUtil createKey NoSuchProviderException error = " + e.message, e)
        }

        return kpg!!.generateKeyPair()
    }

    /**
     * AES用秘密鍵を作成
     *
     * @param   context   アプリケーションコンテキスト
     * @return  AES用秘密鍵
     */
    @Throws(InvalidAlgorithmParameterException::class)
    private fun createSecretKey(context: Context): SecretKey {
        var secretKey: SecretKey? = null
        try {
            // The generator is tied to the alias through the spec, and the caller then also calls
            // setKeyEntry with that alias.
            val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_PROVIDER)
            kg.init(createKeyGenParameterSpec(context))
            secretKey = kg.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            Timber.e("KeyUtil createSecretKey NoSuchAlgorithmException error = " + e.message, e)
        } catch (e: NoSuchProviderException) {
            Timber.e("KeyUtil createSecretKey NoSuchProviderException error = " + e.message, e)
        }

        // Throws NullPointerException when getInstance failed, in the same way as createKey.
        return secretKey!!
    }

    /**
     * エイリアスを取得
     *
     * @param   context   アプリケーションコンテキスト
     * @return  エイリアス
     */
    private fun getAlias(context: Context): String {
        // AES and RSA keys share this single alias, so switching the preference finds an entry of
        // the other type under it.
        return context.resources.getString(R.string.key_alias)
    }

    /**
     * KeyPairGeneratorSpecを作成
     *
     * @param   context   アプリケーションコンテキスト
     * @return  KeyPairGeneratorSpec
     */
    private fun createKeyPairGeneratorSpec(context: Context): KeyPairGeneratorSpec {
        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        // The self-signed certificate is valid from now until one hour later.
        end.add(Calendar.HOUR, 1)
        val alias = getAlias(context)

        return KeyPairGeneratorSpec.Builder(context)
            .setAlias(alias)
            .setSubject(X500Principal(String.format("CN=%s", alias)))
            .setSerialNumber(BigInteger.valueOf(10000))
            .setStartDate(start.time)
            .setEndDate(end.time)
            .build()
    }

    /**
     * KeyGenParameterSpecを作成
     *
     * @param   context   アプリケーションコンテキスト
     * @return  KeyGenParameterSpec
     */
    private fun createKeyGenParameterSpec(context: Context): KeyGenParameterSpec {
        // CBC and PKCS7 here must match the transformation built in getCipherAlgorithm, or
        // Cipher.init rejects the key.
        return KeyGenParameterSpec.Builder(getAlias(context), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setRandomizedEncryptionRequired(true)
            .build()
    }

    /**
     * CipherAlgorithmを取得
     *
     * @param   context   アプリケーションコンテキスト
     * @return  暗号・復号に使う暗号化アルゴリズム
     */
    private fun getCipherAlgorithm(context: Context): String {
        // Any preference value other than ALGORITHM_AES, including an unset one, selects RSA.
        return if (SharedPreferencesUtil.getAlgorithm(context) == ALGORITHM_AES) {
            // AES用方式(Cipher Block Chaining)
            KeyProperties.KEY_ALGORITHM_AES + "/" +
                    KeyProperties.BLOCK_MODE_CBC + "/" +
                    KeyProperties.ENCRYPTION_PADDING_PKCS7
        } else {
            // RSA用方法
            "RSA/ECB/PKCS1Padding"
        }
    }

    /**
     * AESかCheck
     *
     * @param   context   アプリケーションコンテキスト
     * @return  AESかCheck結果
     */
    private fun checkAES(context: Context): Boolean {
        // The preference is read on each call, so a change between encrypt and decrypt switches
        // both the format and the key.
        return SharedPreferencesUtil.getAlgorithm(context) == ALGORITHM_AES
    }
}
