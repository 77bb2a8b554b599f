/*
 * Keeps one RSA key pair in Android Keystore and uses it to unwrap content encryption keys. init
 * creates the pair once. getPublicKeyBase64 exports the public half for the sender to encrypt
 * with. decryptCek uses the private half, which stays in Keystore, with the OAEP padding the key
 * was created for. Every lookup reloads the Keystore, and every public call except init returns
 * null instead of throwing.
 */
package com.xh.common.crypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.Cipher

/**
 * RSA 密钥对管理器
 *
 * 使用 Android Keystore 存储 RSA-2048 密钥对，用于 CEK 非对称解密。
 * 别名: lkrd_video_cek_key
 */
object RsaKeyManager {

    private const val TAG = "RsaKeyManager"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "lkrd_video_cek_key"
    /**
     * OAEP with SHA-256 must match the padding and a digest authorised in generateKeyPair, or
     * cipher.init rejects the key.
     */
    private const val RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"

    /**
     * 确保 RSA 密钥对已生成 — 幂等操作
     */
    @JvmStatic
    fun init(context: Context) {
        // hasKeyPair reports false on any Keystore error, so a failing Keystore leads to a
        // generation attempt. Exceptions from generateKeyPair are not caught here and reach the
        // caller.
        if (!hasKeyPair()) {
            generateKeyPair()
            Log.d(TAG, "RSA 密钥对已生成并存入 Keystore")
        } else {
            Log.d(TAG, "RSA 密钥对已存在，跳过生成")
        }
    }

    /**
     * 获取 RSA 公钥的 Base64 编码
     */
    @JvmStatic
    fun getPublicKeyBase64(): String? {
        return try {
            val key = getPublicKey() ?: return null
            // The encoded form is the X.509 SubjectPublicKeyInfo bytes, and NO_WRAP keeps the
            // string on one line.
            Base64.encodeToString(key.encoded, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "获取公钥失败", e)
            null
        }
    }

    /**
     * RSA 解密 CEK
     *
     * @param encryptedCekBase64 RSA 加密的 CEK（Base64）
     * @return 解密后的 CEK 字节，失败返回 null
     */
    @JvmStatic
    fun decryptCek(encryptedCekBase64: String): ByteArray? {
        return try {
            val key = getPrivateKey() ?: return null
            // Malformed Base64, or ciphertext not made with the matching public key, throws and
            // ends as null.
            val encrypted = Base64.decode(encryptedCekBase64, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(RSA_TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key)
            cipher.doFinal(encrypted)
        } catch (e: Exception) {
            Log.e(TAG, "CEK 解密失败: $e")
            null
        }
    }

    /**
     * 检查 Keystore 中是否已有 RSA 密钥对
     */
    private fun hasKeyPair(): Boolean {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            keyStore.containsAlias(KEY_ALIAS)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 在 Android Keystore 中生成 RSA-2048 密钥对
     */
    private fun generateKeyPair() {
        val kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE
        )
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(2048)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
            .build()
        kpg.initialize(spec)
        kpg.generateKeyPair()
    }

    /**
     * 从 Keystore 获取 RSA 公钥
     */
    private fun getPublicKey(): PublicKey? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            // Keystore exposes the public key through the self-signed certificate it creates with
            // the pair.
            val cert = keyStore.getCertificate(KEY_ALIAS)
            cert?.publicKey
        } catch (e: Exception) {
            Log.e(TAG, "获取公钥失败", e)
            null
        }
    }

    /**
     * 从 Keystore 获取 RSA 私钥
     */
    private fun getPrivateKey(): PrivateKey? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
        } catch (e: Exception) {
            Log.e(TAG, "获取私钥失败", e)
            null
        }
    }
}
