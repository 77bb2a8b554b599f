// Stand-in for MMKV (native code the JVM can't load): a plain stand-in; only the members this app calls.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

/**
 * 键值存储初始化。
 */
public class MMKV {

    /**
     * 建好存储目录（files/mmkv）并返回它的路径。
     */
    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        return root.getAbsolutePath();
    }
}
