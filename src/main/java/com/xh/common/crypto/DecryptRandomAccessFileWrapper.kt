/*
 * Read-only random access in plaintext coordinates, so callers never deal with any encryption
 * header.
 */
package com.xh.common.crypto

interface DecryptRandomAccessFileWrapper {
    /** 定位到【原始文件】(明文)的指定位置 */
    fun seek(position: Long)

    /** 读取【原始文件】(明文)数据 */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    /** 获取【原始文件】(明文)总长度 */
    fun length(): Long

    fun close()
}
