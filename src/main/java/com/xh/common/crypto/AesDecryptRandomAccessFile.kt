/*
 * Gives random access to the plaintext of an AES-CTR file whose first 16 bytes hold the IV.
 * Positions and length are shifted past that header. Each read decrypts only the bytes it got, by
 * rebuilding the keystream for their offset, so no cipher state is carried between calls.
 */
package com.xh.common.crypto

import java.io.File
import java.io.RandomAccessFile
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesDecryptRandomAccessFile(
    private val file: File,
    mode: String,
    private val secretKey: SecretKeySpec
) : DecryptRandomAccessFileWrapper {

    private val raf = RandomAccessFile(file, mode)
    private val fileSize: Long
    private val iv = ByteArray(AesEncryptionStrategy.IV_SIZE)
    private var currentPosition: Long = 0

    init {
        // Any failure here, including a file shorter than the 16-byte header, closes the
        // RandomAccessFile before rethrowing, since the caller never receives a handle it could
        // close.
        try {
            fileSize = raf.length()
            if (fileSize < AesEncryptionStrategy.IV_SIZE) {
                throw RuntimeException(
                    "文件太小，无法包含有效的 IV 头。" +
                            "文件大小: $fileSize, 需要: ${AesEncryptionStrategy.IV_SIZE}"
                )
            }
            raf.readFully(iv)
        } catch (e: Exception) {
            raf.close()
            throw e
        }
    }

    override fun seek(position: Long) {
        val encryptedPosition = AesEncryptionStrategy.IV_SIZE.toLong() + position
        raf.seek(encryptedPosition)
        currentPosition = position
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // The plaintext offset is derived from the file pointer. Reads made right after
        // construction therefore start at plaintext 0, because readFully left the pointer just
        // past the IV.
        val startPos = raf.filePointer - AesEncryptionStrategy.IV_SIZE
        val bytesRead = raf.read(buffer, offset, length)
        if (bytesRead > 0) {
            decryptBuffer(buffer, offset, bytesRead, startPos)
            currentPosition = startPos + bytesRead
        }
        return bytesRead
    }

    private fun decryptBuffer(buffer: ByteArray, offset: Int, length: Int, position: Long) {
        try {
            val tempCipher = Cipher.getInstance(AesEncryptionStrategy.TRANSFORMATION)
            
            val blockSize = 16L
            val blockNumber = position / blockSize
            val offsetInBlock = (position % blockSize).toInt()
            
            // Bytes 8 to 15 of the IV are replaced by the block number in big-endian order, so the
            // counter begins at the block containing position. For example, position 40 gives
            // block 2 with offset 8.
            val counterIv = iv.copyOf()
            for (i in 0 until 8) {
                counterIv[8 + i] = (blockNumber shr (7 - i) * 8).toByte()
            }

            tempCipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(counterIv))
            
            // 生成足够的密钥流
            val keyStream = tempCipher.doFinal(ByteArray(offsetInBlock + length))
            
            for (i in 0 until length) {
                buffer[offset + i] = (buffer[offset + i].toInt() xor keyStream[offsetInBlock + i].toInt()).toByte()
            }
        } catch (e: Exception) {
            throw RuntimeException("AES decrypt failed at position $position, length=$length, offset=$offset", e)
        }
    }

    override fun length(): Long = fileSize - AesEncryptionStrategy.IV_SIZE

    override fun close() {
        raf.close()
    }
}
