// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2;

import androidx.annotation.Nullable;

/**
 * A track format (the stand-in decodes nothing, so it only carries the MIME type).
 */
public final class Format {
    @Nullable public final String sampleMimeType;

    public Format(@Nullable String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }

    public static String toLogString(@Nullable Format format) {
        return format == null ? "null" : "sampleMimeType=" + format.sampleMimeType;
    }
}
