/*
 * Stores one AES key per user ID in EncryptedSharedPreferences, under the prefix plus the user ID,
 * as a Base64 string. init must succeed first; until then prefs is null, so saves and clears do
 * nothing, getKey returns null and hasKey returns false. saveKey and saveKeyBase64 write the same
 * entry, so the later call replaces the earlier one.
 */
package com.xh.common.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * AES 密钥管理器
 *
 * 使用 EncryptedSharedPreferences 安全存储每个用户的 AES 密钥。
 * SharedPreferences 文件: video_key_prefs
 */
object VideoKeyManager {

    private const val TAG = "VideoKeyManager"
    private const val PREFS_FILE = "video_key_prefs"
    private const val KEY_PREFIX = "aes_key_"

    private var prefs: SharedPreferences? = null

    /**
     * 初始化
     */
    @JvmStatic
    fun init(context: Context) {
        try {
            // The master key lives in Android Keystore. Preference names are encrypted
            // deterministically with AES-SIV so lookups by name still work, and values are
            // encrypted with AES-GCM.
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            prefs = EncryptedSharedPreferences.create(
                PREFS_FILE,
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "EncryptedSharedPreferences 初始化失败", e)
        }
    }

    /**
     * 保存用户的 AES 密钥
     *
     * @param userId  用户 ID
     * @param keyBytes AES 密钥
     */
    @JvmStatic
    fun saveKey(userId: String, keyBytes: ByteArray) {
        val encoded = Base64.encodeToString(keyBytes, Base64.NO_WRAP)
        // apply writes to disk asynchronously, but the in-memory copy is updated at once, so an
        // immediate getKey already sees the value.
        prefs?.edit()?.putString(KEY_PREFIX + userId, encoded)?.apply()
        Log.d(TAG, "密钥已保存: userId=$userId")
    }

    /**
     * 保存用户的 AES 密钥 (接收 Base64 字符串版本)
     */
    @JvmStatic
    fun saveKeyBase64(userId: String, keyBase64: String) {
        // The string is stored as given. Invalid Base64 only surfaces later, when getKey fails to
        // decode it and returns null.
        prefs?.edit()?.putString(KEY_PREFIX + userId, keyBase64)?.apply()
        Log.d(TAG, "密钥已保存(base64): userId=$userId")
    }

    /**
     * 获取用户的 AES 密钥
     *
     * @param userId 用户 ID
     * @return 密钥字节，不存在或解码失败返回 null
     */
    @JvmStatic
    fun getKey(userId: String): ByteArray? {
        val encoded = prefs?.getString(KEY_PREFIX + userId, null) ?: return null
        return try {
            Base64.decode(encoded, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "密钥解码失败: userId=$userId", e)
            null
        }
    }

    /**
     * 检查用户密钥是否存在
     */
    @JvmStatic
    fun hasKey(userId: String): Boolean {
        return prefs?.contains(KEY_PREFIX + userId) == true
    }

    /**
     * 清除用户密钥
     */
    @JvmStatic
    fun clearKey(userId: String) {
        prefs?.edit()?.remove(KEY_PREFIX + userId)?.apply()
        Log.d(TAG, "密钥已清除: userId=$userId")
    }
}
