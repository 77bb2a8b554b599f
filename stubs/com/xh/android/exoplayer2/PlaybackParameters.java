// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2;

/**
 * Speed, pitch and volume, in the fork's (speed, pitch, volume) form.
 */
public final class PlaybackParameters {
    public final float speed;
    public final float pitch;
    public final float volume;

    public PlaybackParameters(float speed, float pitch, float volume) {
        this.speed = speed;
        this.pitch = pitch;
        this.volume = volume;
    }
}
