/*
 * Implements DecryptRandomAccessFileWrapper for unencrypted files by forwarding each call to one
 * RandomAccessFile opened with the given mode at construction; read returns -1 at end of file.
 */
package com.xh.common.crypto

import java.io.File
import java.io.RandomAccessFile

/**
 * 明文文件的随机访问句柄：直接读写原文件，不做解密
 */
class StandardRandomAccessFileWrapper(file: File, mode: String) : DecryptRandomAccessFileWrapper {

    private val raf = RandomAccessFile(file, mode)

    override fun seek(position: Long) {
        raf.seek(position)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = raf.read(buffer, offset, length)

    override fun length(): Long = raf.length()

    override fun close() {
        raf.close()
    }
}
