// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2.source.dash;

import android.net.Uri;

import com.xh.android.exoplayer2.source.MediaSource;
import com.xh.android.exoplayer2.upstream.DataSource;

/**
 * DASH media: the stand-in player reads the uri itself (the manifest); it does not follow segments.
 */
public final class DashMediaSource {
    private DashMediaSource() {
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri) {
            return new MediaSource(uri, dataSourceFactory);
        }
    }
}
