/*
 * Wraps the stream of an encrypted file and yields its plaintext. The first 16 bytes are taken as
 * the IV, and the rest flows through a CTR cipher built from that IV. Reads and close pass
 * straight to the inner CipherInputStream.
 */
package com.xh.common.crypto

import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesDecryptInputStream(
    private val source: InputStream,
    private val secretKey: SecretKeySpec
) : InputStream() {

    private val cipher: Cipher
    private val cipherInputStream: CipherInputStream

    init {
        // 1. 读取 IV
        val iv = ByteArray(AesEncryptionStrategy.IV_SIZE)
        var read = 0
        while (read < iv.size) {
            val n = source.read(iv, read, iv.size - read)
            // On a short stream the loop stops early, and the IV bytes it never read stay zero.
            if (n == -1) break
            read += n
        }
        // Clearing bytes 8 to 15 starts the counter at block 0, the same counter
        // AesDecryptRandomAccessFile builds for plaintext position 0.
        for (i in (AesEncryptionStrategy.IV_SIZE / 2) until AesEncryptionStrategy.IV_SIZE) {
            iv[i] = 0
        }
        cipher = Cipher.getInstance(AesEncryptionStrategy.TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
        cipherInputStream = CipherInputStream(source, cipher)
    }

    private var isInitialized = true

    override fun read(): Int {
        return cipherInputStream.read()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return cipherInputStream.read(b, off, len)
    }

    override fun close() {
        cipherInputStream.close()
    }
}
