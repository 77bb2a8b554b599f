/*
 * Converts text to and from Base64-wrapped GZIP. gzip compresses the string's bytes and
 * Base64-encodes the result, and unGzip reverses both steps. isBase64 is a cheap shape check on
 * text before decoding. The methods are static and share no state, and unGzip expects Base64 text
 * of a GZIP stream such as gzip's own output.
 */
package com.xh.lkrdstu.doquestion.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Description: 压缩/解压工具类
 */
public class CompressUtil {
    /**
     * 将String字符串进行Gzip压缩
     */
    public static String gzip(String primStr) {
        // Null or empty input comes back unchanged and is not encoded, so gzip("") returns ""
        // rather than a Base64 string.
        String resStr = primStr;

        if (primStr == null || primStr.length() == 0) {
            return resStr;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        GZIPOutputStream gzip = null;

        try {
            gzip = new GZIPOutputStream(out);
            // getBytes() uses the platform default charset, so unGzip must decode with the same
            // charset for the text to match.
            gzip.write(primStr.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gzip != null) {
                try {
                    // Closing the GZIP stream writes its remaining data and trailer into out; that
                    // is why the return line reads out only after this finally block.
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Base64.DEFAULT inserts line breaks in long output, which isBase64 strips before
        // checking.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * 将String字符串进行Gzip解压缩
     */
    public static String unGzip(String compressedStr) {
        if (compressedStr == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        GZIPInputStream ginzip = null;
        // Stays null when an IOException occurs or the text is not Base64, so a null result means
        // either null input or a failed decompression.
        String decompressed = null;

        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into a null result.
            byte[] compressed = Base64.decode(compressedStr, Base64.DEFAULT);
            in = new ByteArrayInputStream(compressed);
            ginzip = new GZIPInputStream(in);

            byte[] buffer = new byte[1024];
            int offset;
            while ((offset = ginzip.read(buffer)) != -1) {
                out.write(buffer, 0, offset);
            }
            // toString() decodes with the default charset, matching getBytes() in gzip.
            decompressed = out.toString();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (ginzip != null) {
                try {
                    ginzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return decompressed;
    }

    /**
     * 判断是否Base64字符串
     */
    public static boolean isBase64(String str) {
        // Null and whitespace-only strings are rejected before any other test.
        if(str != null) {
            if(str.trim().length() == 0) return false;
        } else {
            return false;
        }

        //回车换行(CR LF)去掉
       str = str.replaceAll("[\r\n]","");
        //判断是否是4的倍数
        if(str.length() % 4 != 0) {
            return false;
        }
        char[] charArray = str.toCharArray();
        for(char c : charArray) {
            // Only characters are checked, not where '=' sits, so this is a shape check rather
            // than a full decode.
            if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9') ||
                    c == '+' || c == '/' || c == '=') {
                continue;
            } else {
                //不属于64个字符，既不是英文大小写，又不是数字，又不是+、/和=
                return false;
            }
        }
        return true;
    }
}
