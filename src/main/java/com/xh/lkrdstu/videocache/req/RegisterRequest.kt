package com.xh.lkrdstu.videocache.req

/**
 * 注册公钥请求体
 *
 * userId：当前用户ID
 * publicKey：Base64 编码的 RSA 公钥
 */
data class RegisterRequest(
    val userId: Int,
    val publicKey: String
)
