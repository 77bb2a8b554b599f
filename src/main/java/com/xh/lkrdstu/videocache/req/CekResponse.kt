package com.xh.lkrdstu.videocache.req

/**
 * 注册公钥响应体（服务端返回）
 *
 * encryptedCek：使用客户端 RSA 公钥加密的 AES Content Encryption Key。
 * 客户端收到后需用私钥解密，得到原始 CEK，用于 AES 视频解密。
 *
 * 接口路径：POST /api/v1/pub/study/users/cek
 */
data class CekResponse(
    val encryptedCek: String?
)
