/*
 * Tests that the download engine's AES output and the EncryptionManager readers agree, and that
 * files that are not encrypted pass through unchanged. The first test checks the path helpers,
 * then writes a file the way the engine does, one chunk at a time after a 16-byte IV, and reads it
 * back as a stream and from an offset. The second test drives NoneEncryptionStrategy and the
 * top-level getDecryptedInputStream and getPlayableUri on a plain file. readAt opens a decrypting
 * random-access file, seeks, and requires the full length to come back in one read.
 */
package com.xh.lkrdstu.videocache

import android.net.Uri
import com.xh.common.crypto.AesEncryptionStrategy
import com.xh.common.crypto.EncryptionManager
import com.xh.common.crypto.EncryptionType
import com.xh.common.crypto.NoneEncryptionStrategy
import com.xh.lkrdstu.videocache.download.DownloadManager
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the download engine writes is what EncryptionManager / VideoProxy read back. */
@RunWith(RobolectricTestRunner::class)
class EncryptionApiTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The fixed seed gives the same 100,000 bytes on every run.
     */
    private val plain = Random(4).nextBytes(100_000)

    private fun readAt(path: String, pos: Long, len: Int) = EncryptionManager.createDecryptRandomAccessFile(path).run {
        val b = ByteArray(len)
        seek(pos)
        assertEquals(len, read(b, 0, len))
        close()
        b
    }

    @Test
    fun engineCiphertextDecryptsAsStreamAndAfterSeek() {
        assertEquals(EncryptionType.AES, EncryptionManager.detectEncryptionType("/d/v.aes"))
        assertEquals(EncryptionType.NONE, EncryptionManager.detectEncryptionType("/d/v.mp4"))
        assertEquals("/d/v.aes", EncryptionManager.getEncryptedPath("/d/v"))
        // getOriginalPath strips only the .aes extension; a .mp4 path comes back unchanged.
        assertEquals("/d/v", EncryptionManager.getOriginalPath("/d/v.aes"))
        assertEquals("/d/v.mp4", EncryptionManager.getOriginalPath("/d/v.mp4"))

        // Written the way runDownload does: IV header, then chunks of any size at their stream offset.
        val f = File(app.cacheDir, "v.aes")
        val iv = (EncryptionManager.getStrategy(EncryptionType.AES) as AesEncryptionStrategy).generateNewIV()
        val engine = DownloadManager.getInstance(app).getEngine()
        RandomAccessFile(f, "rw").use { raf ->
            raf.write(iv)
            var off = 0
            // The chunk sizes 1000 + 37 + 8192 + 5 add up to 9234, and the last chunk is the
            // remaining 90,766 bytes; the odd sizes make chunks start in the middle of cipher
            // blocks, and passing each chunk's stream offset keeps the counter continuous.
            for (n in listOf(1000, 37, 8192, 5, plain.size - 9234)) {
                engine.encryptAesCtr(plain, off, n, off.toLong(), iv, raf)
                off += n
            }
        }
        // The file is the 16-byte IV plus ciphertext exactly as long as the plaintext, since CTR
        // mode adds no padding.
        assertEquals(16L + plain.size, f.length())
        assertFalse(f.readBytes().copyOfRange(16, 116).contentEquals(plain.copyOf(100)))

        assertArrayEquals(plain, EncryptionManager.createDecryptInputStream(f.path).use { it.readBytes() })
        assertArrayEquals(plain, getDecryptedInputStream(f.path).use { it.readBytes() })
        // 54,321 is not a multiple of 16, so this read starts in the middle of a cipher block.
        assertArrayEquals(plain.copyOfRange(54_321, 60_321), readAt(f.path, 54_321, 6000))
        // The reported length leaves out the 16-byte header.
        assertEquals(plain.size.toLong(), EncryptionManager.createDecryptRandomAccessFile(f.path).run { length().also { close() } })
    }

    @Test
    fun plainFilesPassThrough() {
        val f = File(app.cacheDir, "v.mp4").apply { writeBytes(plain) }
        val none = NoneEncryptionStrategy()
        assertEquals("", none.getEncryptedExtension())
        val buf = plain.copyOf(64)
        none.encrypt(buf, 0, buf.size)
        assertArrayEquals(plain.copyOf(64), buf)
        // The strategy hands back the very same stream, so a plain file is read with no wrapper.
        FileInputStream(f).use { assertSame(it, none.createDecryptInputStream(it)) }
        none.createDecryptRandomAccessFile(f, "r").run {
            val b = ByteArray(10)
            seek(500)
            read(b, 0, 10)
            close()
            assertArrayEquals(plain.copyOfRange(500, 510), b)
        }

        assertFalse(EncryptionManager.isEncryptedFile(f.path))
        assertArrayEquals(plain.copyOfRange(7, 107), readAt(f.path, 7, 100))
        assertArrayEquals(plain, getDecryptedInputStream(f.path).use { it.readBytes() })
        assertEquals(Uri.fromFile(f), getPlayableUri(f.path))
        assertTrue(getPlayableUri(f.path).toString().startsWith("file://"))
    }
}
