// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2.source;

import android.net.Uri;

import com.xh.android.exoplayer2.upstream.DataSource;

/**
 * What the stand-in player plays: a uri and the factory of the DataSource it is read through.
 */
public class MediaSource {
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;

    public MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }
}
