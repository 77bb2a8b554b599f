// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.xh.android.exoplayer2.C;
import com.xh.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;

/**
 * Reads file uris (and plain paths) itself and http(s) uris through an OkHttp data source: the one
 * DefaultDataSourceFactory gives it, else one on a shared plain client.
 */
public final class DefaultDataSource implements DataSource {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final DataSource httpDataSource;
    @Nullable private Uri uri;
    @Nullable private RandomAccessFile file;
    private boolean httpOpened;
    private long bytesRemaining;

    /**
     * Unlike ExoPlayer, where this constructor reads http(s) through a DefaultHttpDataSource, this
     * stub uses OkHttp on the shared client.
     */
    public DefaultDataSource(Context context, @Nullable String userAgent, boolean allowCrossProtocolRedirects) {
        this(context, new OkHttpDataSourceFactory(
                CLIENT.newBuilder().followSslRedirects(allowCrossProtocolRedirects).build(), userAgent)
                .createDataSource());
    }

    DefaultDataSource(Context context, DataSource httpDataSource) {
        this.httpDataSource = httpDataSource;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        httpDataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String scheme = dataSpec.uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            file.seek(dataSpec.position);
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET
                    ? file.length() - dataSpec.position : dataSpec.length;
            if (bytesRemaining < 0) {
                throw new EOFException();
            }
            return bytesRemaining;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            httpOpened = true;
            return httpDataSource.open(dataSpec);
        }
        // Other schemes throw here, unlike ExoPlayer, which also reads asset and content uris.
        throw new IOException("Unsupported uri: " + dataSpec.uri);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (httpOpened) {
            return httpDataSource.read(buffer, offset, length);
        }
        if (file == null || bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, length));
        if (read > 0) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } finally {
            file = null;
            if (httpOpened) {
                httpOpened = false;
                httpDataSource.close();
            }
        }
    }
}
