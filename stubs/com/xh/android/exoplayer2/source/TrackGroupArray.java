// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2.source;

/**
 * Track groups of a media.
 */
public final class TrackGroupArray {
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups;
        this.length = groups.length;
    }

    public TrackGroup get(int index) {
        return groups[index];
    }
}
