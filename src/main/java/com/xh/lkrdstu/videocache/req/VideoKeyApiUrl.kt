package com.xh.lkrdstu.videocache.req

/**
 * 视频解密密钥相关接口地址
 *
 * 接口路径：POST /api/v1/pub/study/users/cek
 * 请求体：RegisterRequest（userId + 客户端 RSA 公钥 Base64）
 * 返回：CekResponse（encryptedCek：RSA 加密后的 AES CEK，客户端用私钥解密）
 */
object VideoKeyApiUrl {
    const val REGISTER_PUBLIC_KEY = "/api/v1/pub/study/users/cek"
}
