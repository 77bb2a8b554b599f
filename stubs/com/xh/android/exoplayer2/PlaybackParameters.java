// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2;

/**
 * Speed, pitch and volume, in the fork's (speed, pitch, volume) form. The stand-in decodes nothing,
 * so only the speed is kept.
 */
public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed, float pitch, float volume) {
        this.speed = speed;
    }
}
