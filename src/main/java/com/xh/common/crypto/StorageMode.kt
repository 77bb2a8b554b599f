/*
 * Two storage location choices for files: private or public directories.
 */
package com.xh.common.crypto

/**
 * 存储模式 — 文件的存储位置策略：私有目录或公共目录。
 */
public enum class StorageMode {
    PRIVATE,
    PUBLIC
}
