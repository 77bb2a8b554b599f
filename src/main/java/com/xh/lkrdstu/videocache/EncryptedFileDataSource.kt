/*
 * Feeds video bytes to the player from local files. When EncryptionManager flags a file as
 * encrypted, its bytes are decrypted as they are read; otherwise reading is handed to a
 * DefaultDataSource. open() chooses the mode from the URI path and records it by which field it
 * sets: a non-null decryptRandomAccessFile sends read() to the decrypting branch, and any other
 * state forwards to the delegate. In the encrypted branch, positions and sizes count decrypted
 * bytes, so a player seek lands on plaintext offsets. close() nulls both sources, so the next
 * open() starts with no leftover mode.
 */
package com.xh.lkrdstu.videocache

import android.content.Context
import android.net.Uri
import android.util.Log

import com.xh.android.exoplayer2.C
import com.xh.android.exoplayer2.upstream.DataSource
import com.xh.android.exoplayer2.upstream.DataSpec
import com.xh.android.exoplayer2.upstream.DefaultDataSource
import com.xh.android.exoplayer2.upstream.TransferListener
import com.xh.common.crypto.DecryptRandomAccessFileWrapper
import com.xh.common.crypto.EncryptionManager

import java.io.File
import java.io.IOException

/**
 * 自定义数据源，支持读取加密文件
 * 使用 DecryptRandomAccessFile 支持 seek 操作，适用于视频播放
 */
class EncryptedFileDataSource(private val context: Context) : DataSource {

    /**
     * It is set on every open() but never cleared by close(), so getUri() keeps describing the
     * last opened file.
     */
    private var filePath: String? = null
    
    // 用于随机访问加密文件
    private var decryptRandomAccessFile: DecryptRandomAccessFileWrapper? = null
    
    // 当前读取位置（解密后的位置）
    private var currentPosition: Long = 0
    
    // 文件大小（解密后）
    private var fileSize: Long = 0

    // 本次 open 还可读的字节数（解密后）
    private var bytesRemaining: Long = 0
    
    // 用于处理非加密文件的默认数据源
    private var defaultDataSource: DefaultDataSource? = null

    /**
     * Encrypted files return dataSpec.length, or with C.LENGTH_UNSET the decrypted bytes left after
     * dataSpec.position. Example: fileSize 1000 and position 400 return 600.
     */
    override fun open(dataSpec: DataSpec): Long {
        // A URI without a path skips the encryption check and goes to the default source.
        filePath = dataSpec.uri.path
        
        Log.d("EncryptedFileDataSource", "VideoPlaybackDebug === open() 开始 ===")
        Log.d("EncryptedFileDataSource", "VideoPlaybackDebug uri=${dataSpec.uri}")
        Log.d("EncryptedFileDataSource", "VideoPlaybackDebug path=$filePath")
        Log.d("EncryptedFileDataSource", "VideoPlaybackDebug dataSpec.position=${dataSpec.position}")
        Log.d("EncryptedFileDataSource", "VideoPlaybackDebug dataSpec.length=${dataSpec.length}")
        
        // 检测是否是加密文件
        if (filePath != null && EncryptionManager.isEncryptedFile(filePath!!)) {
            val inputFile = File(filePath!!)
            val encryptionType = EncryptionManager.detectEncryptionType(filePath!!)
            
            Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 检测到加密文件: $filePath")
            Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 加密类型: $encryptionType")
            Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 文件存在: ${inputFile.exists()}")
            Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 文件大小: ${inputFile.length()}")
            
            // The IOException for a missing file is thrown outside the try below, so it is not
            // wrapped a second time.
            if (!inputFile.exists()) {
                val error = "文件不存在: $filePath"
                Log.e("EncryptedFileDataSource", "VideoPlaybackDebug $error")
                throw IOException(error)
            }
            
            try {
                Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 正在创建解密 RandomAccessFile...")
                
                // 使用 DecryptRandomAccessFileWrapper 创建支持 seek 的解密文件
                decryptRandomAccessFile = EncryptionManager.createDecryptRandomAccessFile(filePath!!)
                
                Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 解密 RandomAccessFile 创建成功")
                
                // 获取解密后的文件大小
                fileSize = decryptRandomAccessFile!!.length()
                // dataSpec.position is taken as an offset into the decrypted content, and the
                // wrapper's seek maps it onto the encrypted bytes.
                currentPosition = dataSpec.position
                
                Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 解密后文件大小: $fileSize")
                Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 设置播放位置: $currentPosition")
                
                // 设置初始位置
                decryptRandomAccessFile?.seek(currentPosition)
                
                Log.d("EncryptedFileDataSource", "VideoPlaybackDebug seek 完成")
                
                Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 加密文件打开成功")
                Log.d("EncryptedFileDataSource", "VideoPlaybackDebug fileSize=$fileSize, position=$currentPosition, remaining=${fileSize - currentPosition}")
                
                // 返回剩余可读取的字节数
                val remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else fileSize - currentPosition
                bytesRemaining = remaining
                Log.d("EncryptedFileDataSource", "VideoPlaybackDebug === open() 完成 ===")
                return remaining
            } catch (e: Exception) {
                Log.e("EncryptedFileDataSource", "VideoPlaybackDebug 创建解密 RandomAccessFile 失败", e)
                // Failures from creating the wrapper, from length() or from seek() are all
                // rethrown as IOException, with the cause attached.
                throw IOException("解密文件失败: ${e.message}", e)
            }
        } else {
            Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 非加密文件，使用默认数据源: $filePath")
            // 非加密文件使用默认数据源（创建 DefaultDataSource 并委托读取）
            defaultDataSource = DefaultDataSource(context, null, false)
            // The delegate's result is passed straight back to the player, even when it is
            // C.LENGTH_UNSET.
            val length = defaultDataSource!!.open(dataSpec)
            Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 默认数据源打开成功，返回: $length")
            Log.d("EncryptedFileDataSource", "VideoPlaybackDebug === open() 完成 ===")
            return length
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return if (decryptRandomAccessFile != null) {
            // 读取加密文件数据
            try {
                // Once the budget from open() is spent, this returns -1 even if the file holds
                // more. For example, length 500 at position 400 of a 1000-byte file stops after
                // 500 bytes, although 600 remain.
                if (bytesRemaining <= 0L) return -1
                // Each request is capped at bytesRemaining: with length 8192 and 100 bytes left,
                // only 100 are asked for. Taking the minimum as Long keeps a large remainder from
                // overflowing Int.
                val bytesRead = decryptRandomAccessFile!!.read(buffer, offset, minOf(length.toLong(), bytesRemaining).toInt())
                if (bytesRead > 0) {
                    // Only a positive count advances the position and the budget; a 0 or -1 result
                    // is returned unchanged.
                    currentPosition += bytesRead
                    bytesRemaining -= bytesRead
                } else if (bytesRead == -1) {
                    Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 读取结束 (EOF), currentPosition=$currentPosition")
                }
                bytesRead
            } catch (e: Exception) {
                Log.e("EncryptedFileDataSource", "VideoPlaybackDebug 解密读取失败", e)
                throw IOException("解密读取失败: ${e.message}", e)
            }
        } else {
            Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 使用默认数据源读取: offset=$offset, length=$length")
            // 委托给默认数据源读取非加密文件，默认返回 -1 表示结束
            val bytesRead = defaultDataSource?.read(buffer, offset, length) ?: -1
            Log.d("EncryptedFileDataSource", "VideoPlaybackDebug 默认数据源读取结果: $bytesRead")
            bytesRead
        }
    }

    /**
     * 添加传输监听器（委托给默认数据源）
     */
    override fun addTransferListener(transferListener: TransferListener) {
        // The listener reaches only a delegate that exists at call time, so in the encrypted mode
        // it receives no transfer events.
        defaultDataSource?.addTransferListener(transferListener)
    }

    override fun getUri(): Uri? {
        // Without a path, the URI comes from the delegate if one exists, and is null otherwise.
        if (filePath == null) {
            return if (defaultDataSource != null) defaultDataSource?.uri else null
        } 
        return Uri.fromFile(File(filePath))?: return defaultDataSource?.uri
    }

    override fun close() {
        Log.d("EncryptedFileDataSource", "close() called, filePath=$filePath")
        
        // Each source is closed in its own try, so an error closing one still lets the other
        // close. Both fields are nulled either way, so a repeated close() has nothing left to
        // release.
        try {
            // 关闭解密 RandomAccessFile
            decryptRandomAccessFile?.close()
        } catch (e: Exception) {
            Log.e("EncryptedFileDataSource", "关闭 DecryptRandomAccessFile 失败: ${e.message}")
        }
        decryptRandomAccessFile = null
        
        try {
            // 关闭默认数据源
            defaultDataSource?.close()
        } catch (e: Exception) {
            Log.e("EncryptedFileDataSource", "关闭 DefaultDataSource 失败: ${e.message}")
        }
        defaultDataSource = null
    }
}
