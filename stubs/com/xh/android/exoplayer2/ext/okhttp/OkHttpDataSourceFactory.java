// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.xh.android.exoplayer2.C;
import com.xh.android.exoplayer2.upstream.DataSource;
import com.xh.android.exoplayer2.upstream.DataSpec;
import com.xh.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Data sources that read http(s) uris through the given OkHttp Call.Factory, asking for the
 * position with a Range header.
 */
public final class OkHttpDataSourceFactory implements DataSource.Factory {
    private final Call.Factory callFactory;
    @Nullable private final String userAgent;

    public OkHttpDataSourceFactory(Call.Factory callFactory, @Nullable String userAgent) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new OkHttpDataSource();
    }

    private final class OkHttpDataSource implements DataSource {
        @Nullable private Uri uri;
        @Nullable private Response response;
        @Nullable private InputStream stream;
        private long bytesRemaining;

        /**
         * The listener is ignored, so no transfer events are reported, unlike ExoPlayer's
         * OkHttpDataSource, which passes open, transfer and close events to added listeners.
         */
        @Override
        public void addTransferListener(TransferListener transferListener) {
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
            if (userAgent != null) {
                request.header("User-Agent", userAgent);
            }
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
                request.header("Range", "bytes=" + dataSpec.position + "-" + end);
            }
            response = callFactory.newCall(request.build()).execute();
            ResponseBody body = response.body();
            // Any unsuccessful status gives a plain IOException here, unlike ExoPlayer, which
            // throws HttpDataSource.InvalidResponseCodeException carrying the response code.
            if (!response.isSuccessful() || body == null) {
                int code = response.code();
                close();
                throw new IOException("HTTP " + code + ": " + dataSpec.uri);
            }
            stream = body.byteStream();
            // A server that ignores the Range answers 200 with the whole body: skip to the position.
            long skip = response.code() == 200 ? dataSpec.position : 0;
            for (long left = skip; left > 0; ) {
                long skipped = stream.skip(left);
                if (skipped <= 0) {
                    if (stream.read() < 0) {
                        throw new EOFException();
                    }
                    skipped = 1;
                }
                left -= skipped;
            }
            long contentLength = body.contentLength();
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesRemaining = dataSpec.length;
            } else {
                bytesRemaining = contentLength == -1 ? C.LENGTH_UNSET : contentLength - skip;
            }
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (stream == null || bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining);
            int read = stream.read(buffer, offset, toRead);
            if (read > 0 && bytesRemaining != C.LENGTH_UNSET) {
                bytesRemaining -= read;
            }
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        }

        @Nullable
        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            uri = null;
            stream = null;
            if (response != null) {
                response.close();
                response = null;
            }
        }
    }
}
