package com.xh.basecommon.utils;

/**
 * 文本工具
 */
public class TextUtil {

    /**
     * null 或长度为 0 时为 true
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
