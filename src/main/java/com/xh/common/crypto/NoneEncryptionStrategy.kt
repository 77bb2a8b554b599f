/*
 * Pass-through strategy for EncryptionType.NONE. Byte and buffer methods leave data unchanged, the
 * decrypt stream is the source itself, and random access uses a plain
 * StandardRandomAccessFileWrapper, so unencrypted files go through the same interface.
 */
package com.xh.common.crypto

import java.io.File
import java.io.InputStream

/**
 * 无加密直通策略 — encrypt/decrypt 直接返回原始字节。
 */
class NoneEncryptionStrategy : EncryptionStrategy {

    override fun getType(): EncryptionType = EncryptionType.NONE

    override fun encrypt(b: Byte): Byte = b

    override fun encrypt(data: ByteArray, offset: Int, length: Int) {
        // 直通，不做任何操作
    }

    override fun decrypt(b: Byte): Byte = b

    override fun decrypt(data: ByteArray, offset: Int, length: Int) {
        // 直通，不做任何操作
    }

    override fun getEncryptedExtension(): String = ""

    override fun createDecryptInputStream(source: InputStream): InputStream = source

    override fun createDecryptRandomAccessFile(file: File, mode: String): DecryptRandomAccessFileWrapper {
        return StandardRandomAccessFileWrapper(file, mode)
    }
}
