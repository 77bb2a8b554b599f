// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.util;

import java.io.File;

/**
 * 文件工具。
 */
public class XHFileUtil {

    /**
     * 删除文件或整个目录（含其内容）；删掉了返回 true。
     */
    public static boolean deleteDir(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
