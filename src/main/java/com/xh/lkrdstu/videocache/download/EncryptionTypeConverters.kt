/*
 * Lets Room store EncryptionType as its constant name and turn that text back into the enum.
 */
package com.xh.lkrdstu.videocache.download

import androidx.room.TypeConverter

import com.xh.common.crypto.EncryptionType

/**
 * Room TypeConverter：将 [EncryptionType] 枚举转为字符串存库。
 *
 * 无法识别的值回退为 AES。
 */
class EncryptionTypeConverters {

    @TypeConverter
    fun fromEncryptionType(type: EncryptionType): String = type.name

    @TypeConverter
    fun toEncryptionType(name: String): EncryptionType {
        return try {
            // valueOf throws for text naming no constant, so the catch supplies the default.
            EncryptionType.valueOf(name)
        } catch (e: Exception) {
            EncryptionType.AES
        }
    }
}
