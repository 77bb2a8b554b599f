/*
 * Process-wide registry that selects an encryption strategy and routes file access through it.
 * Decryption is chosen from the file name, not from the current setting: a path ending in .aes
 * goes through the AES strategy, and any other path is opened as plain data. The current type only
 * decides which extension new encrypted paths receive. The type and storage mode are volatile, so
 * a change made on one thread is seen by the others.
 */
package com.xh.common.crypto

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * 加密管理器（单例）
 *
 * 全局管理当前使用的加密策略
 */
object EncryptionManager {

    @Volatile
    private var currentType: EncryptionType = EncryptionType.AES
    
    @Volatile
    private var storageMode: StorageMode = StorageMode.PRIVATE

    /**
     * Filled once in init with a strategy for each enum value; a lookup for a type missing from
     * the map falls back to AES.
     */
    private val strategies = mutableMapOf<EncryptionType, EncryptionStrategy>()

    init {
        strategies[EncryptionType.NONE] = NoneEncryptionStrategy()
        strategies[EncryptionType.AES] = AesEncryptionStrategy()
    }

    /**
     * 判断当前是否处于公共存储模式
     */
    @JvmStatic
    fun isPublicStorage(): Boolean = storageMode == StorageMode.PUBLIC

    /**
     * 获取当前存储模式
     */
    @JvmStatic
    fun getStorageMode(): StorageMode = storageMode

    /**
     * 获取当前加密策略
     */
    @JvmStatic
    fun getCurrentStrategy(): EncryptionStrategy = strategies[currentType] ?: strategies[EncryptionType.AES]!!
    
    /**
     * 获取当前使用的加密类型
     */
    @JvmStatic
    fun getCurrentType(): EncryptionType = currentType

    /**
     * 设置存储模式
     */
    @JvmStatic
    fun setStorageMode(mode: StorageMode) {
        storageMode = mode
        Log.d("EncryptionManager", "切换存储模式: $mode")
    }

    /**
     * 设置加密类型
     */
    @JvmStatic
    fun setEncryptionType(type: EncryptionType) {
        currentType = type
        Log.d("EncryptionManager", "切换到加密类型: $type")
    }

    /**
     * 设置 AES 密钥
     */
    @JvmStatic
    fun setAesKey(keyBytes: ByteArray) {
        // Only the AES strategy holds a key. Handles opened before this call keep using the old
        // key.
        val aes = strategies[EncryptionType.AES] as? AesEncryptionStrategy
        aes?.updateKey(keyBytes)
        Log.d("EncryptionManager", "AES 密钥已更新")
    }

    fun getStrategy(type: EncryptionType): EncryptionStrategy {
        return strategies[type] ?: strategies[EncryptionType.AES]!!
    }

    @JvmStatic
    fun getCurrentExtension(): String = getCurrentStrategy().getEncryptedExtension()

    @JvmStatic
    fun detectEncryptionType(filePath: String): EncryptionType {
        return when {
            // Matching is by suffix only and is case-sensitive, so a.mp4.aes counts as AES while
            // a.MP4.AES counts as plain.
            filePath.endsWith(".aes") -> EncryptionType.AES
            else -> EncryptionType.NONE
        }
    }

    fun createDecryptInputStream(filePath: String): InputStream {
        val type = detectEncryptionType(filePath)
        return if (type == EncryptionType.NONE) {
            // Plain files bypass the strategies entirely and are read exactly as stored.
            FileInputStream(File(filePath))
        } else {
            getStrategy(type).createDecryptInputStream(FileInputStream(File(filePath)))
        }
    }

    /**
     * 创建只读随机访问文件
     * 全局唯一入口：所有的读取都应通过此方法获取句柄
     * @param filePath 文件物理路径
     * @return 解密包装类
     */
    @JvmStatic
    fun createDecryptRandomAccessFile(filePath: String): DecryptRandomAccessFileWrapper {
        val type = detectEncryptionType(filePath)
        val file = File(filePath)
        
        // 核心逻辑：如果策略是 NONE，返回标准包装类；否则返回策略创建的解密句柄
        return if (type == EncryptionType.NONE) {
            StandardRandomAccessFileWrapper(file, "r")
        } else {
            getStrategy(type).createDecryptRandomAccessFile(file, "r")
        }
    }

    @JvmStatic
    fun isEncryptedFile(filePath: String): Boolean = detectEncryptionType(filePath) != EncryptionType.NONE

    @JvmStatic
    fun getEncryptedPath(originalPath: String): String = originalPath + getCurrentExtension()

    @JvmStatic
    fun getOriginalPath(encryptedPath: String): String {
        // Only the .aes suffix is removed; any other path is returned unchanged.
        return if (encryptedPath.endsWith(".aes")) encryptedPath.removeSuffix(".aes")
        else encryptedPath
    }
}
