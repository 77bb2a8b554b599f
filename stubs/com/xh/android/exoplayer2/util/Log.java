// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2.util;

public final class Log {
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
