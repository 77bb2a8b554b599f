// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.xh.android.exoplayer2.C;

public final class Util {
    private Util() {
    }

    /** The media type from the extension (the override, else the uri's path). */
    public static int inferContentType(Uri uri, @Nullable String overrideExtension) {
        String name = TextUtils.isEmpty(overrideExtension) ? uri.getPath() : "." + overrideExtension;
        if (name == null) {
            return C.TYPE_OTHER;
        }
        name = name.toLowerCase();
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.matches(".*\\.isml?(/manifest(\\(.+\\))?)?")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
