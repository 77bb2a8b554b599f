// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2;

/**
 * A playback failure; the stand-in raises only source (I/O) errors.
 */
public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;

    public final int type;

    public ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }
}
