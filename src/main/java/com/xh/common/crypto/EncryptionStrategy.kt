/*
 * Contract for one encryption scheme: transforming byte ranges or single bytes, naming the file
 * extension it uses, and opening decrypting streams or random-access handles over its files.
 */
package com.xh.common.crypto

import java.io.File
import java.io.InputStream

/**
 * 加密策略接口
 */
interface EncryptionStrategy {

    fun encrypt(data: ByteArray, offset: Int = 0, length: Int = data.size)
    fun decrypt(data: ByteArray, offset: Int = 0, length: Int = data.size)

    fun encrypt(b: Byte): Byte
    fun decrypt(b: Byte): Byte

    fun getType(): EncryptionType
    fun getEncryptedExtension(): String

    /**
     * 创建全局解密流
     */
    fun createDecryptInputStream(source: InputStream): InputStream

    /**
     * 创建随机访问解密句柄
     */
    fun createDecryptRandomAccessFile(file: File, mode: String): DecryptRandomAccessFileWrapper
}
