// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.xh.android.exoplayer2.source.MediaSource;
import com.xh.android.exoplayer2.upstream.DataSource;
import com.xh.android.exoplayer2.upstream.DataSpec;
import com.xh.android.exoplayer2.video.VideoListener;

import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain player that decodes nothing. prepare() opens the DataSource the media source was given
 * and reads the whole media through it on a loader thread, counting the bytes and taking their
 * SHA-256; then it reports READY and, when the bytes hold an MP4 track header with a size, that
 * video size. While playWhenReady the position runs on the clock (SystemClock.uptimeMillis) times
 * the speed, and ENDED is reported at the duration. With nothing decoded, the duration is derived
 * from the byte length at a fixed bitrate of 1 Mbit/s. Callbacks come on the looper of the thread
 * that built the player.
 */
public class SimpleExoPlayer implements Player {
    private static final long BYTES_PER_SECOND = 125_000;

    public static final class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::onClockTick;
    /** A load whose generation is no longer current (stopped, released, prepared again) is dropped. */
    private volatile int generation;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    /** The position at clockStartMs. */
    private long positionMs;
    private long clockStartMs;
    private float speed = 1f;
    private volatile long loadedBytes;
    @Nullable private volatile byte[] loadedSha256;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    /** Nothing is decoded, so nothing is drawn on the surface. */
    public void setVideoSurface(@Nullable Surface surface) {
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        int gen = ++generation;
        rebase();
        if (resetPosition) {
            positionMs = 0;
        }
        if (resetState) {
            durationMs = C.TIME_UNSET;
        }
        for (EventListener l : listeners) {
            l.onLoadingChanged(true);
        }
        setState(STATE_BUFFERING);
        new Thread(() -> load(mediaSource, gen), "SimpleExoPlayer:Loader").start();
    }

    private void load(MediaSource mediaSource, int gen) {
        DataSource dataSource = mediaSource.dataSourceFactory.createDataSource();
        long bytes = 0;
        TrackHeaderScanner scanner = new TrackHeaderScanner();
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            dataSource.open(new DataSpec(mediaSource.uri, 0, C.LENGTH_UNSET));
            byte[] buffer = new byte[64 * 1024];
            int read;
            while (gen == generation && (read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                sha256.update(buffer, 0, read);
                scanner.scan(buffer, read);
                bytes += read;
            }
            long total = bytes;
            byte[] digest = sha256.digest();
            handler.post(() -> onLoaded(gen, total, digest, scanner));
        } catch (Exception e) {
            handler.post(() -> onLoadError(gen, e));
        } finally {
            try {
                dataSource.close();
            } catch (Exception ignored) {
                // nothing left to read
            }
        }
    }

    private void onLoaded(int gen, long bytes, byte[] digest, TrackHeaderScanner scanner) {
        if (gen != generation) {
            return;
        }
        loadedBytes = bytes;
        loadedSha256 = digest;
        durationMs = bytes * 1000 / BYTES_PER_SECOND;
        positionMs = Math.min(positionMs, durationMs);
        for (EventListener l : listeners) {
            l.onLoadingChanged(false);
        }
        if (scanner.width > 0) {
            for (VideoListener l : videoListeners) {
                l.onVideoSizeChanged(scanner.width, scanner.height, 0, 1f);
            }
        }
        setState(positionMs >= durationMs ? STATE_ENDED : STATE_READY);
    }

    private void onLoadError(int gen, Exception e) {
        if (gen != generation) {
            return;
        }
        for (EventListener l : listeners) {
            l.onLoadingChanged(false);
        }
        setState(STATE_IDLE);
        ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e);
        for (EventListener l : listeners) {
            l.onPlayerError(error);
        }
    }

    private boolean running() {
        return playWhenReady && state == STATE_READY;
    }

    /** Takes the clock's position as the new base. */
    private void rebase() {
        positionMs = getCurrentPosition();
        clockStartMs = SystemClock.uptimeMillis();
    }

    private void setState(int newState) {
        rebase();
        state = newState;
        for (EventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, state);
        }
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (running()) {
            handler.postDelayed(endCheck, (long) Math.ceil((durationMs - positionMs) / speed));
        }
    }

    private void onClockTick() {
        rebase();
        if (positionMs >= durationMs) {
            setState(STATE_ENDED);
        } else {
            scheduleEnd();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        rebase();
        this.playWhenReady = playWhenReady;
        for (EventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, state);
        }
        scheduleEnd();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekTo(long positionMs) {
        rebase();
        this.positionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        if (state == STATE_READY || state == STATE_ENDED) {
            setState(this.positionMs >= durationMs ? STATE_ENDED : STATE_READY);
        }
    }

    public long getCurrentPosition() {
        if (!running()) {
            return positionMs;
        }
        long played = (long) ((SystemClock.uptimeMillis() - clockStartMs) * speed);
        return Math.min(positionMs + played, durationMs);
    }

    /** C.TIME_UNSET until the media has been read. */
    public long getDuration() {
        return durationMs;
    }

    /** Speed moves the clock; with no audio output the volume has nothing to act on. */
    public void setPlaybackParameters(PlaybackParameters parameters) {
        rebase();
        speed = parameters.speed;
        scheduleEnd();
    }

    public void stop(boolean reset) {
        generation++;
        if (reset) {
            rebase();
            positionMs = 0;
            durationMs = C.TIME_UNSET;
        }
        setState(STATE_IDLE);
    }

    public void release() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        videoListeners.clear();
        state = STATE_IDLE;
    }

    /** Bytes the last prepare pulled through its DataSource. */
    public long getLoadedBytes() {
        return loadedBytes;
    }

    /** SHA-256 of the bytes the last prepare pulled, or null before they are all read. */
    @Nullable
    public byte[] getLoadedSha256() {
        return loadedSha256;
    }

    /**
     * Finds the first MP4 track header ('tkhd' box) with a nonzero width in the bytes as they
     * stream by; width and height are its last two 16.16 fixed-point fields.
     */
    private static final class TrackHeaderScanner {
        private static final byte[] TAG = {'t', 'k', 'h', 'd'};
        private final byte[] box = new byte[96];
        private int matched;
        private int filled = -1;
        int width;
        int height;

        void scan(byte[] bytes, int length) {
            for (int i = 0; i < length && width == 0; i++) {
                if (filled >= 0) {
                    box[filled++] = bytes[i];
                    if (filled == box.length) {
                        filled = -1;
                        // version 1 boxes carry 64-bit times and duration: the size sits 12 bytes later
                        int at = box[0] == 1 ? 88 : 76;
                        width = readInt(at) >>> 16;
                        height = readInt(at + 4) >>> 16;
                    }
                    continue;
                }
                matched = bytes[i] == TAG[matched] ? matched + 1 : (bytes[i] == TAG[0] ? 1 : 0);
                if (matched == TAG.length) {
                    matched = 0;
                    filled = 0;
                }
            }
        }

        private int readInt(int at) {
            return (box[at] & 0xff) << 24 | (box[at + 1] & 0xff) << 16 | (box[at + 2] & 0xff) << 8 | (box[at + 3] & 0xff);
        }
    }
}
