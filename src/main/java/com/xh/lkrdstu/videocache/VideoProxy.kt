/*
 * Two helpers hand local video files to a player. One returns a stream that decrypts when
 * EncryptionManager flags the file as encrypted. The other builds a plain file URI and does no
 * encryption check.
 */
package com.xh.lkrdstu.videocache

import android.net.Uri

import com.xh.common.crypto.EncryptionManager

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.NoSuchPaddingException

/**
 * 获取解密后的输入流
 * 用于视频播放器读取加密文件
 */
@Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    NoSuchPaddingException::class
)
fun getDecryptedInputStream(filePath: String): InputStream {
    val inputFile = File(filePath)
    
    // 检测是否是加密文件
    if (EncryptionManager.isEncryptedFile(filePath)) {
        // 尝试创建解密输入流
        val decryptStream = EncryptionManager.createDecryptInputStream(filePath)
        // If no decrypting stream can be created, the raw file bytes are returned instead.
        return decryptStream ?: FileInputStream(inputFile)
    }
    
    // 非加密文件直接返回普通输入流
    return FileInputStream(inputFile)
}

/**
 * 获取文件对应的可播放 Uri
 */
fun getPlayableUri(filePath: String): Uri {
    val file = File(filePath)
    return Uri.fromFile(file)
}
