/*
 * Supplies the AES key that EncryptionManager uses for video decryption. It tries three sources in
 * order: a per-user key cached in VideoKeyManager, then a key returned by the server wrapped with
 * the client's RSA public key, then a key derived locally from userId. Every path calls
 * EncryptionManager.setAesKey before invoking one callback: onSuccess for a cached or server key,
 * onFallback for the derived key. Only the server path writes the cache, so after a fallback the
 * next fetchCek tries the server again. On the network path the key is set inside the request
 * callback, so callers should wait for a callback.
 */
package com.xh.lkrdstu.videocache.req

import com.xh.common.crypto.AesEncryptionStrategy
import com.xh.common.crypto.EncryptionManager
import com.xh.common.crypto.RsaKeyManager
import com.xh.common.crypto.VideoKeyManager
import com.xh.common.http.BaseRequestCallBack
import com.xh.common.http.HttpBusinessBaseReq
import com.xh.common.log.HLog
import com.xh.networkclient.HttpRequest
import java.security.MessageDigest
import kotlin.jvm.JvmStatic

/**
 * 视频解密密钥请求管理器
 *
 * 完整流程（POST 请求体：userId + publicKey → 服务端 encryptedCek）：
 *   1. 检查 VideoKeyManager 本地缓存，命中则直接注入 EncryptionManager
 *   2. 获取客户端 RSA 公钥
 *   3. POST /api/v1/pub/study/users/cek，请求体：{ userId, publicKey }
 *   4. 收到 encryptedCek，用 RSA 私钥解密得到原始 CEK
 *   5. 缓存原始 CEK 字节 → 注入 EncryptionManager
 *   6. 任意失败（网络/解密异常）→ 降级到本地派生密钥（SHA-256 前16字节）
 */
object VideoKeyReqManager {

    private const val TAG = "VideoKeyReqManager"

    /**
     * 获取/刷新 CEK：有缓存立即回调，无缓存先注册公钥再取
     *
     * @param userId 用户ID（请求体内容之一）
     * @param onSuccess 成功后的回调
     * @param onFallback 降级后的回调
     */
    fun fetchCek(
        userId: String,
        onSuccess: (() -> Unit)? = null,
        onFallback: (() -> Unit)? = null
    ) {
        // 1. 命中本地缓存，直接注入，跳过所有网络操作
        VideoKeyManager.getKey(userId)?.let { cachedKey ->
            EncryptionManager.setAesKey(cachedKey)
            // On a cache hit, no public key is read and no request is made.
            HLog.d(TAG, "使用本地缓存 CEK: userId=$userId")
            onSuccess?.invoke()
            return
        }

        // 2. 获取 RSA 公钥，失败直接降级到本地密钥
        val publicKeyBase64 = RsaKeyManager.getPublicKeyBase64()
        // Without a public key the server cannot wrap a key for this client, so the derived key is
        // used and no request is sent.
        if (publicKeyBase64 == null) {
            HLog.e(TAG, "获取公钥失败，降级")
            fallbackToLocalKey(userId)
            onFallback?.invoke()
            return
        }

        // The request body converts userId with toInt, so a non-numeric userId throws
        // NumberFormatException here instead of falling back.
        HLog.d(TAG, "向服务端注册公钥并请求 CEK: userId=$userId")

        // 3. POST 请求体：userId + 公钥，获取服务端持有的 AES 密钥（加密返回）
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.POST,
            VideoKeyApiUrl.REGISTER_PUBLIC_KEY,
            RegisterRequest(
                userId = userId.toInt(),
                publicKey = publicKeyBase64
            ),
            object : BaseRequestCallBack<CekResponse>() {
                // A null bean, a null field and an empty string are all treated as a missing key
                // and fall through to the derived key.
                override fun successCallBack(bean: CekResponse?) {
                    // 4. 解密 encryptedCek（服务端用 RSA 公钥加密，客户端用私钥解密）
                    val encryptedCekBase64 = bean?.encryptedCek
                    if (!encryptedCekBase64.isNullOrEmpty()) {
                        val keyBytes = RsaKeyManager.decryptCek(encryptedCekBase64)
                        // decryptCek returning null means the private key could not unwrap the
                        // value; the key is cached before being injected.
                        if (keyBytes != null) {
                            // 5. 缓存密钥 + 注入 EncryptionManager
                            VideoKeyManager.saveKey(userId, keyBytes)
                            EncryptionManager.setAesKey(keyBytes)
                            HLog.d(TAG, "CEK 解密成功，已注入并缓存: userId=$userId")
                            onSuccess?.invoke()
                            return
                        }
                        HLog.e(TAG, "私钥解密 CEK 失败，降级")
                    } else {
                        HLog.w(TAG, "服务端返回 encryptedCek 为空，降级")
                    }
                    // 6. 解密失败 → 降级到本地密钥
                    fallbackToLocalKey(userId)
                    onFallback?.invoke()
                }

                override fun failedCallBack(code: Int, msg: String?) {
                    HLog.w(TAG, "注册公钥请求失败 code=$code msg=$msg，降级")
                    // 网络异常/接口错误 → 降级
                    fallbackToLocalKey(userId)
                    onFallback?.invoke()
                }
            }
        )
    }

    @JvmStatic
    fun clearCek(userId: String) {
        VideoKeyManager.clearKey(userId)
        HLog.d(TAG, "CEK 已清除: userId=$userId")
    }

    /** 本地降级密钥：SHA-256(userId+固定salt) 前16字节 = 128bit AES 密钥 */
    private fun fallbackToLocalKey(userId: String) {
        // The salt is fixed, so the same userId always produces the same key on any device.
        val SALT = "lkrd_video_2024"
        val input = "$userId:$SALT"
        val sha256 = MessageDigest.getInstance("SHA-256")
        val hash = sha256.digest(input.toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, and copyOf keeps the first KEY_SIZE of them; it would pad with
        // zeros if KEY_SIZE were larger than 32.
        val localAesKey = hash.copyOf(AesEncryptionStrategy.KEY_SIZE) // 取前 16 字节（AES-128）
        // This key is never saved to VideoKeyManager, so it lasts only until another key is set.
        EncryptionManager.setAesKey(localAesKey)
        HLog.d(TAG, "已使用本地派生密钥（降级）: userId=$userId")
    }

}
