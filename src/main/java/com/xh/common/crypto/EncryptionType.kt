package com.xh.common.crypto

/**
 * 加密方式类型
 */
enum class EncryptionType {
    NONE,   // 不加密
    AES     // AES CTR
}
