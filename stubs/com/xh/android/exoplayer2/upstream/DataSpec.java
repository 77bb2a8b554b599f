// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2.upstream;

import android.net.Uri;

/**
 * A region of a uri: from position, length bytes (C.LENGTH_UNSET = to the end).
 */
public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }
}
