/*
 * AES-CTR strategy holding a 16-byte key that can be swapped at runtime. It hands out decrypting
 * streams and random-access handles built with whatever key is current at that moment. It also
 * encrypts arrays in place and creates Ciphers for a caller-chosen IV.
 */
package com.xh.common.crypto

import java.io.File
import java.io.InputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesEncryptionStrategy(key: ByteArray = DEFAULT_KEY) : EncryptionStrategy {

    companion object {
        const val TRANSFORMATION = "AES/CTR/NoPadding"
        const val ALGORITHM = "AES"
        const val EXTENSION = ".aes"
        const val IV_SIZE = 16
        const val KEY_SIZE = 16
        val DEFAULT_KEY = "REPLACE_WITH_KEY".toByteArray(Charsets.UTF_8)

        private fun generateIV(): ByteArray {
            val iv = ByteArray(IV_SIZE)
            SecureRandom().nextBytes(iv)
            return iv
        }
    }

    @Volatile
    private var keyBytes: ByteArray = key.copyOf(KEY_SIZE)
    
    /**
     * Returns a copy so callers cannot change the key in place.
     */
    val currentKey: ByteArray get() = keyBytes.copyOf()
    /**
     * A new spec is built from keyBytes on each access. Handles created earlier keep the key they
     * were given, because updateKey replaces the array instead of changing it.
     */
    private val secretKey get() = SecretKeySpec(keyBytes, ALGORITHM)

    fun updateKey(newKey: ByteArray) {
        this.keyBytes = newKey.copyOf(KEY_SIZE)
    }

    fun generateNewIV(): ByteArray {
        val iv = ByteArray(IV_SIZE)
        SecureRandom().nextBytes(iv)
        return iv
    }

    /**
     * 全局获取解密流的入口
     */
    override fun createDecryptInputStream(source: InputStream): InputStream {
        return AesDecryptInputStream(source, secretKey)
    }

    /**
     * 全局获取随机访问文件的入口
     */
    override fun createDecryptRandomAccessFile(file: File, mode: String): DecryptRandomAccessFileWrapper {
        return AesDecryptRandomAccessFile(file, mode, secretKey)
    }

    override fun encrypt(data: ByteArray, offset: Int, length: Int) {
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // Each call starts a fresh cipher at the same fixed counter. The keystream applied
            // therefore depends only on the position within this range, not on where the data sits
            // in a file.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(ByteArray(IV_SIZE)))
            val encrypted = cipher.update(data, offset, length)
            if (encrypted != null) {
                System.arraycopy(encrypted, 0, data, offset, encrypted.size)
            }
        } catch (e: Exception) {
            throw RuntimeException("AES encryption failed", e)
        }
    }

    override fun decrypt(data: ByteArray, offset: Int, length: Int) {
        // CTR XORs the data with the keystream, so applying the same operation twice restores the
        // input.
        encrypt(data, offset, length)
    }

    fun createEncryptionCipher(iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))
        return cipher
    }

    fun createDecryptionCipher(iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
        return cipher
    }

    override fun encrypt(b: Byte): Byte = b
    override fun decrypt(b: Byte): Byte = b
    override fun getType(): EncryptionType = EncryptionType.AES
    override fun getEncryptedExtension(): String = EXTENSION
}
