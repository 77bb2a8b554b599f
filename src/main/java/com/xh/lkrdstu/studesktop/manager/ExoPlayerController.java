/*
 * Plays local, encrypted or network media through an ExoPlayer instance behind the
 * IPlayerController interface. initCourse picks a data source factory and builds a DASH, HLS,
 * SmoothStreaming or progressive media source from the inferred content type, then prepares it
 * asynchronously. PlayerEventListener turns the first STATE_READY after each prepare into a
 * main-thread prepare callback and a playing STATE_ENDED into onPlayComplete. A handler polls the
 * playback position every 30 ms and reports changes to the progress listener. stopAndReleaseCodec
 * and resumeFromStop reuse the stored media source and surface, and release stops polling, quits
 * the thread and frees the player.
 */
package com.xh.lkrdstu.studesktop.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.alexvasilkov.gestures.GestureController;
import com.xh.android.exoplayer2.C;
import com.xh.android.exoplayer2.ExoPlaybackException;
import com.xh.android.exoplayer2.Format;
import com.xh.android.exoplayer2.PlaybackParameters;
import com.xh.android.exoplayer2.Player;
import com.xh.android.exoplayer2.SimpleExoPlayer;
import com.xh.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.xh.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.xh.android.exoplayer2.source.MediaSource;
import com.xh.android.exoplayer2.source.ProgressiveMediaSource;
import com.xh.android.exoplayer2.source.TrackGroup;
import com.xh.android.exoplayer2.source.TrackGroupArray;
import com.xh.android.exoplayer2.source.dash.DashMediaSource;
import com.xh.android.exoplayer2.source.hls.HlsMediaSource;
import com.xh.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.xh.android.exoplayer2.trackselection.TrackSelectionArray;
import com.xh.android.exoplayer2.upstream.DataSource;
import com.xh.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.xh.android.exoplayer2.util.Log;
import com.xh.android.exoplayer2.util.Util;
import com.xh.android.exoplayer2.video.VideoListener;
import com.xh.common.crypto.EncryptionManager;
import com.xh.common.log.HLog;
import com.xh.lkrdstu.videocache.EncryptedFileDataSource;
import com.xh.player.audio.PlayerManagerFactory;
import com.xh.player.base.IPlayStatusChangeListener;
import com.xh.player.base.IPlayerOnRenderingListener;
import com.xh.player.base.IPlayerPrepareListener;
import com.xh.player.base.IPlayerProgressChangeListener;
import com.xh.player.presenter.IPlayerController;
import com.xh.xhcore.common.http.strategy.LogUtils;
import com.xh.xhcore.common.http.strategy.okhttp.HttpEventListener;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class ExoPlayerController implements IPlayerController {

    private final   String              TAG               = ExoPlayerController.class.getSimpleName();
    private         Context             mContext;
    private         SimpleExoPlayer     mPlayer;
    private         MediaSource         mMediaSource;
    PlayerEventListener          mPlayerEventListener;
    PlayerVideoListener          mPlayerVideoListener;
    IPlayerPrepareListener       mIPlayerPrepareListener;
    IPlayerProgressChangeListener mPlayerProgressChangeListener;
    IPlayerOnRenderingListener   mIPlayerOnRenderingListener;
    /**
     * Its only work here is to send the first progress message once its looper is ready; the
     * polling messages themselves are handled on mProgressHandler's looper.
     */
    HandlerThread                handlerThread;

    // 网络媒体是否使用 OkHttp 数据源
    private boolean mUseOkHttp = false;
    
    // 记录当前播放的 URL
    protected String mUrl;
    /**
     * Set by the seek-and-play/pause methods when onStartRending is sent. It is cleared either at
     * once, when the seek target equals the current position, or on the next STATE_READY, so each
     * onStartRending is paired with one onStopRending.
     */
    boolean            startRendering    = false;
    /**
     * Moves to PREPARING_STATE in initCourse and resumeFromStop, and to PREPARED_STATE on the next
     * STATE_READY. Only that transition fires the prepare callback, so later READY states after
     * seeks or rebuffering do not repeat it.
     */
    private int mPrepareState = PREPARE_NULL;
    /**
     * Speed and volume are stored so that setSpeed and setVolume can each rebuild the playback
     * parameters with the other's last value.
     */
    private float      currentSpeed      = 1.0f;
    private float      currentVolume     = 1.0f;
    // 记录当前的 Surface，用于重新准备播放器时使用
    private Surface    mCurrentSurface   = null;

    /**
     * 设置网络媒体是否使用 OkHttp 数据源
     * @param useOkHttp true=使用 OkHttp, false=使用 EncryptedFileDataSource
     */
    public ExoPlayerController setUseOkHttp(boolean useOkHttp) {
        // Read when a data source factory is built, so it affects only media sources created
        // afterwards; the current mMediaSource keeps its factory. Returns this for chaining.
        this.mUseOkHttp = useOkHttp;
        return this;
    }

    /**
     * 设置播放器 Surface（用于视频渲染）
     */
    public void setSurface(Surface surface) {
        // Stored so resumeFromStop can re-attach the same surface after re-preparing the player.
        this.mCurrentSurface = surface;
        mPlayer.setVideoSurface(surface);
    }

    /**
     * 初始化播放器播放界面
     * 根据媒体文件的扩展名或类型创建相应的 MediaSource，并立即开始播放
     */

    @Override
    public void initCourse(String content) {
        boolean isLocalFile = content.startsWith("http") == false && new File(content).exists();
        Uri contentUrl = isLocalFile ? Uri.fromFile(new File(content)) : Uri.parse(content);
        HLog.d(TAG, "initCourse: path=" + content + ", isLocalFile=" + isLocalFile + ", mUseOkHttp=" + mUseOkHttp);

        // 如果是本地文件，强制不使用 OkHttp；如果是网络文件，根据 mUseOkHttp 决定
        boolean useOkHttpForThisFile = isLocalFile ? false : mUseOkHttp;

        if (isLocalFile) {
            HLog.d(TAG, "initCourse: 本地文件，本次禁用 OkHttp");
        }

        // 使用所选的数据源工厂创建媒体源
        mMediaSource = createMediaSourceWithFactory(contentUrl, null, createDataSourceFactory(useOkHttpForThisFile));

        // 记录 URL 用于后续重新准备
        mUrl = contentUrl.toString();
        mPrepareState = PREPARING_STATE;
        // playWhenReady is set before the asynchronous prepare, so playback begins as soon as the
        // player reaches READY.
        mPlayer.setPlayWhenReady(true);
        // 异步准备，就绪后在 onPlayerStateChanged 中通知
        mPlayer.prepare(mMediaSource);
    }

    @Override
    public void initCourse(String content, String selectPPTOrScreen) {

    }

    /**
     * 设置加载状态变化监听器
     * @param isLoadingFunction 回调函数，参数为 true 表示正在加载，false 表示加载停止
     */
    public void setLoadingChangeListener(Function<Boolean, Void> isLoadingFunction) {
        // Each call registers another listener that is never removed, so after repeated calls
        // every loading change reaches all the functions passed so far. The Void result is
        // ignored.
        mPlayer.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                HLog.d(TAG, "onLoadingChanged: isLoading=" + isLoading);
                isLoadingFunction.apply(isLoading);
            }
        });
    }

    /**
     * Uses the same type dispatch as createMediaSourceWithFactory, but takes its factory from
     * buildDataSourceFactory (the current mUseOkHttp) and builds progressive sources with the
     * default extractors, without the MP4 flag.
     */
    private MediaSource createMediaSource(Uri uri, String extension) {
        final int type;
        
        // 检查是否是加密文件
        String path = uri.getPath();
        // The type is inferred from the original path that EncryptionManager maps the encrypted
        // path to, while the source below is still built on the encrypted uri, so reading goes
        // through the encrypted file.
        if (path != null && EncryptionManager.isEncryptedFile(path)) {
            // 加密文件：按原始路径推断类型
            String originalPath = EncryptionManager.getOriginalPath(path);
            Uri originalUri = Uri.fromFile(new File(originalPath));
            type = Util.inferContentType(originalUri, extension);
            HLog.d(TAG, "createMediaSource: 加密文件，原始路径=" + originalPath + ", 推断类型=" + type);
        } else {
            // 普通文件：直接推断类型
            type = Util.inferContentType(uri, extension);
        }
        
        DataSource.Factory mediaDataSourceFactory = buildDataSourceFactory();
        HLog.d(TAG, "createMediaSource: uri = " + uri + ", type = " + type + ", extension = " + extension);
        // inferContentType maps extensions such as .mpd and .m3u8 to DASH and HLS; others,
        // including .mp4, give TYPE_OTHER and a progressive source.
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * 使用传入的数据源工厂创建 MediaSource
     */
    private MediaSource createMediaSourceWithFactory(Uri uri, String extension, DataSource.Factory dataSourceFactory) {
        // This is the path initCourse uses, where the factory passed in decides between the OkHttp
        // and EncryptedFileDataSource readers.
        final int type;
        
        // 检查是否是加密文件
        String path = uri.getPath();
        if (path != null && EncryptionManager.isEncryptedFile(path)) {
            // 加密文件：按原始路径推断类型
            String originalPath = EncryptionManager.getOriginalPath(path);
            Uri originalUri = Uri.fromFile(new File(originalPath));
            type = Util.inferContentType(originalUri, extension);
            HLog.d(TAG, "createMediaSourceWithFactory: 加密文件，原始路径=" + originalPath + ", 推断类型=" + type);
        } else {
            // 普通文件：直接推断类型
            type = Util.inferContentType(uri, extension);
        }

        HLog.d(TAG, "createMediaSourceWithFactory: uri = " + uri + ", type = " + type + ", extension = " + extension);

        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            // Only progressive media gets a custom extractors factory, with MP4 extractor flag
            // value 1; the streaming types keep their default parsing.
            case C.TYPE_OTHER:
                // MP4 等渐进式媒体，设置 MP4 提取器标志
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                                                .setMp4ExtractorFlags(1);
                return new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                            .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    public ExoPlayerController(Context context) {
        mContext = context;
        // 使用默认配置创建播放器
        mPlayer = new SimpleExoPlayer.Builder(mContext).build();
        mPlayerEventListener = new PlayerEventListener();
        // 监听视频尺寸变化
        mPlayerVideoListener = new PlayerVideoListener();
        mPlayer.addVideoListener(mPlayerVideoListener);
        mPlayer.addListener(mPlayerEventListener);
        Log.d(TAG, "init");
        // Field initialisers such as mProgressHandler and widthAndHeight run before this body, so
        // the handler already exists when onLooperPrepared sends the first poll.
        handlerThread = new HandlerThread("ExoPlayerController") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                Log.d(TAG, "onLooperPrepared gg");
                mProgressHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            }
        };
        handlerThread.start();
    }

    @Override
    public void startPlayer() {
        // A player in STATE_ENDED is rewound to 0 so that play restarts from the beginning; in any
        // other state the position is kept.
        if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPlayer.seekTo(0);
        }
        mPlayer.setPlayWhenReady(true);
    }

    /**
     * 启动播放（指定起始位置）
     */
    @Override
    public void startPlayer(int turnPage) {
        // turnPage is a position in milliseconds passed to seekTo. If a rendering listener is set,
        // onStartRending is sent first. If the player already sits there (5000 ms requested at
        // 5000 ms), onStopRending follows at once; otherwise startRendering stays true and
        // PlayerEventListener sends onStopRending on the next STATE_READY.
        if (mIPlayerOnRenderingListener != null) {
            startRendering = true;
            mIPlayerOnRenderingListener.onStartRending();
            if(mPlayer.getCurrentPosition() == turnPage){
                startRendering = false;
                mIPlayerOnRenderingListener.onStopRending();
            }
        }
        mPlayer.seekTo(turnPage);
        mPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pausePlayer() {
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    public void pausePlayer(int turnPage) {
        // Behaves like startPlayer(int) but ends paused. The rendering notice is closed the same
        // way, by the STATE_READY that follows the seek.
        Log.d(TAG,"current: " +  mPlayer.getCurrentPosition()  + "msec: " + turnPage);
        if (mIPlayerOnRenderingListener != null) {
            startRendering = true;
            mIPlayerOnRenderingListener.onStartRending();
            if(mPlayer.getCurrentPosition() == turnPage){
                startRendering = false;
                mIPlayerOnRenderingListener.onStopRending();
            }
        }
        mPlayer.seekTo(turnPage);
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    public boolean isInRendering() {
        return false;
    }

    @Override
    public void resumePlayer() {
        // Same rewind-on-end rule as startPlayer().
        if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPlayer.seekTo(0);
        }
        mPlayer.setPlayWhenReady(true);
    }

    @Override
    public void setPlayStatusChangeListener(IPlayStatusChangeListener playStatusChangeListener) {

    }

    @Override
    public void setPptAllWaysFullScreen(boolean allWaysFullScreen) {

    }

    @Override
    public void setScrollEnable(boolean scrollEnable) {

    }

    @Override
    public void setHidePenMark(boolean hidePenMark) {

    }

    @Override
    public void setSpeed(float speed) {
        currentSpeed = speed;
        // Speed and volume share one PlaybackParameters object, so each setter passes the stored
        // value of the other to keep it. The second argument is always 1f.
        PlaybackParameters param = new PlaybackParameters(currentSpeed, 1f, currentVolume);
        mPlayer.setPlaybackParameters(param);
    }

    @Override
    public int getDuration() {
        // The duration is narrowed from long to int milliseconds; while it is unknown (C.TIME_UNSET)
        // it is 0.
        long duration = mPlayer.getDuration();
        return duration == C.TIME_UNSET ? 0 : (int) duration;
    }

    // 未设置就绪播放时返回 1，否则返回 0
    @Override
    public int getCurrentStatus() {
        return !mPlayer.getPlayWhenReady()? 1 : 0;
    }

    @Override
    public void setPlayerPrepareCallBack(IPlayerPrepareListener mIPlayerPrepareCallListener) {
        this.mIPlayerPrepareListener = mIPlayerPrepareCallListener;
    }

    @Override
    public void setPlayerProgressChangeCallBack(IPlayerProgressChangeListener mPlayerProgressChangeListener) {
        this.mPlayerProgressChangeListener = mPlayerProgressChangeListener;
    }

    @Override
    public void setPlayerOnRenderingListener(final IPlayerOnRenderingListener mIPlayerOnRenderingListener) {
        this.mIPlayerOnRenderingListener = mIPlayerOnRenderingListener;
    }

    @Override
    public void setPlayerType(PlayerManagerFactory.Type type) {

    }

    @Override
    public void setEnableZoom(boolean enable) {

    }

    @Override
    public void setOnGestureListener(GestureController.OnGestureListener gestureLisnner) {

    }

    @Override
    public int[] getCourseWidthHeight() {
        // Returns the field array itself, so the caller's reference reflects later size changes.
        return widthAndHeight;
    }

    @Override
    public void setVolume(float volume) {
        currentVolume = volume;
        PlaybackParameters param = new PlaybackParameters(currentSpeed, 1f, currentVolume);
        mPlayer.setPlaybackParameters(param);
    }

    @Override
    public String getAudioAmplitudeFile() {
        return "";
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public void setVideoUrlPathMap(Map<String, String> videoUrlPathMap) {

    }

    /**
     * 在主线程通知准备完成
     */
    protected void notifyOnPrepared() {
        // The null check is repeated inside the posted task because the listener can be replaced
        // or cleared before the main looper runs it. Posting keeps onPrepareComplete on the main
        // thread.
        if (mIPlayerPrepareListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mIPlayerPrepareListener != null) {
                mIPlayerPrepareListener.onPrepareComplete();
            }
        });
    }

    protected void notifyOnError(int error, String description) {

    }

    /**
     * 视频尺寸变化时的回调，记录视频宽高
     */
    protected void notifyOnVideoSizeChanged(final int width, final int height, final int rotationDegrees, final float pixelWidthHeightRatio, final float previousRatio) {
        // Index 0 holds the width and index 1 the height; the array stays {0, 0} until the first
        // size change. Rotation and the ratios are not used.
        widthAndHeight[0] = width;
        widthAndHeight[1] = height;
    }

    /**
     * 停止播放器并释放解码器资源
     */
    public void stopAndReleaseCodec() {
        // Does nothing until initCourse has set mUrl. stop(false) keeps the position and leaves
        // mMediaSource for resumeFromStop to re-prepare.
        if (mPlayer != null && mUrl != null) {
            HLog.d(TAG, "stopAndReleaseCodec: stop player, url=" + mUrl);
            mPlayer.stop(false); // reset=false 保留播放位置
            // 重置为未准备状态
            mPrepareState = PREPARE_NULL;
        }
    }

    /**
     * 恢复播放器从停止状态
     * 重新准备解码器并 seek 到指定位置
     */
    public void resumeFromStop(int seekPositionMs, boolean playWhenReady) {
        // Re-prepares the stored mMediaSource instead of rebuilding it from mUrl.
        // resetPosition=false keeps the position from before the stop, and the seek runs only for
        // positive values, so 0 leaves that position rather than rewinding. PREPARING_STATE makes
        // the next STATE_READY send onPrepareComplete again.
        if (mUrl != null && mMediaSource != null) {
            HLog.d(TAG, "resumeFromStop: re-prepare url=" + mUrl + ", seekTo=" + seekPositionMs + ", play=" + playWhenReady);
            mPrepareState = PREPARING_STATE;
            mPlayer.setPlayWhenReady(playWhenReady);
            mPlayer.prepare(mMediaSource, false, false); // resetPosition=false, resetState=false 保持状态
            if (seekPositionMs > 0) {
                mPlayer.seekTo(seekPositionMs);
            }
            // 如果之前有设置 Surface，重新绑定
            if (mCurrentSurface != null) {
                // The surface is bound again after the re-prepare, using the one last passed to
                // setSurface.
                mPlayer.setVideoSurface(mCurrentSurface);
            }
        } else {
            HLog.d(TAG, "resumeFromStop: no media to resume");
        }
    }

    /**
     * 检查是否有待播放的媒体
     */
    public boolean hasPendingMedia() {
        // Becomes true after the first initCourse and stays true, since stopAndReleaseCodec clears
        // neither field.
        return mUrl != null && mMediaSource != null;
    }

    /**
     * 根据 mUseOkHttp 构建数据源工厂
     * @return 数据源工厂，用于创建媒体源数据源
     */
    private DataSource.Factory buildDataSourceFactory() {
        return createDataSourceFactory(mUseOkHttp);
    }

    /**
     * 创建数据源工厂，根据 useOkHttp 参数选择数据源
     * @param useOkHttp true=使用 OkHttp，false=使用 EncryptedFileDataSource
     * @return 数据源工厂
     */
    private DataSource.Factory createDataSourceFactory(boolean useOkHttp) {
        // The user agent is only sent by the OkHttp branch.
        final String userAgent = Util.getUserAgent(mContext, "ExoPlayerController");

        HLog.d(TAG, "createDataSourceFactory: useOkHttp=" + useOkHttp);

        if (useOkHttp) {
            HLog.d(TAG, "createDataSourceFactory: 使用 OkHttp 数据源");
            // 基于 OkHttp 的数据源工厂
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Each call builds a new OkHttpClient with HttpEventListener.FACTORY as its event
            // listener factory, and a pool that keeps at most 5 idle connections for 2 minutes.
            builder.eventListenerFactory(HttpEventListener.FACTORY);
            builder.connectionPool(new ConnectionPool(5, 2, TimeUnit.MINUTES));

            // DefaultDataSourceFactory serves file, asset and content URIs itself and hands
            // http(s) URIs to the OkHttp factory.
            return new DefaultDataSourceFactory(mContext,
                    new OkHttpDataSourceFactory(builder.build(), userAgent));
        } else {
            HLog.d(TAG, "createDataSourceFactory: 使用 EncryptedFileDataSource");
            // Each data source request gets a new EncryptedFileDataSource; network URLs also use
            // it whenever OkHttp is off.
            return () -> new EncryptedFileDataSource(mContext);
        }
    }

    public void release() {
        if (mPlayer != null) {
            Log.d(TAG, " release ");
            // Pending polls are removed before the player is released, so the loop cannot read the
            // position of a released player.
            mProgressHandler.removeCallbacksAndMessages(null);
            handlerThread.quit();
            mPlayer.release();
        }
    }

    // 记录视频的宽高
    int[]       widthAndHeight    = new int[2];

    // 错误监听接口，用于通知播放失败
    private IErrorListener mErrorListener;

    /**
     * The listener is called from onPlayerError after the error has been logged.
     */
    public void setErrorListener(IErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    // 准备状态：未准备 -> 准备中 -> 已准备
    private static final int PREPARE_NULL = 0;
    private static final int PREPARING_STATE = 1;
    private static final int PREPARED_STATE = 2;

    public interface IErrorListener{
        void onError();
    }

    private static final int MSG_UPDATE_PROGRESS          = 0x0010;
    /**
     * The poll interval in milliseconds, about 33 polls a second.
     */
    static final         int intervalTime                 = 30;
    int currentProgress;
    /**
     * The handler has no explicit looper, so it binds to the looper of the thread that constructs
     * this controller; that thread must have one. Each message clears any pending ones before
     * queueing the next, so only one poll is pending even if MSG_UPDATE_PROGRESS arrives twice.
     */
    private final        Handler mProgressHandler         = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_PROGRESS) {
                mProgressHandler.removeCallbacksAndMessages(null);
                currentProgress = (int) mPlayer.getCurrentPosition();
                // Only changes are reported. lastProgress starts at 0, so a player sitting at 0
                // produces no callback, and a paused player stops producing them after its first
                // report. Positions are narrowed to int milliseconds.
                if (currentProgress != lastProgress){
                    if (mPlayerProgressChangeListener != null) {
                        mPlayerProgressChangeListener.onProgressChange(currentProgress);
                    }
                    lastProgress = currentProgress;
                }

                mProgressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, intervalTime);
            }
            return true;
        }
    });

    int lastProgress;

    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Logs the format of every track in every group, whether or not that track is
            // selected.
            for (int i = 0; i < trackGroups.length; i++) {
                TrackGroup trackGroup = trackGroups.get(i);
                for (int j = 0; j < trackGroup.length; j++) {
                    LogUtils.e("onTracksChanged format=" + Format.toLogString(trackGroup.getFormat(j)));
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "onPlayerStateChanged playWhenReady=" + playWhenReady + ", playbackState=" + playbackState);
            switch (playbackState) {
                // 就绪
                case Player.STATE_READY:
                    // 标记为已准备状态
                    if (mPrepareState == PREPARING_STATE) {
                        // Only the first READY after a prepare moves the state on and notifies, so
                        // later READY states stay silent.
                        mPrepareState = PREPARED_STATE;
                        notifyOnPrepared();
                    }

                    // The READY state that ends a seek closes the rendering notice opened by
                    // startPlayer(int) or pausePlayer(int).
                    if (startRendering) {
                        if (mIPlayerOnRenderingListener != null) {
                            mIPlayerOnRenderingListener.onStopRending();
                        }
                        startRendering = false;
                    }
                    break;

                // 播放结束
                case Player.STATE_ENDED: {
                    // Completion is reported only while playWhenReady is true. A pausePlayer(int)
                    // seek to the end reaches STATE_ENDED paused and sends no onPlayComplete.
                    if (mPlayerProgressChangeListener != null && playWhenReady) {
                        mPlayerProgressChangeListener.onPlayComplete();
                    }
                    break;
                }
                default:
                    break;

            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            HLog.d(TAG, "onPlayerError: error=" + error);
            // The cause's message is logged only when present; the same message, which may be
            // null, goes to notifyOnError before mErrorListener is called.
            if (error.getCause().getMessage() != null) {
                HLog.d(TAG, "onPlayerError: errorMsg=" + error.getCause().getMessage());
            }
            notifyOnError(error.type, error.getCause().getMessage());
            if (mErrorListener != null) {
                mErrorListener.onError();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.d(TAG, "onIsPlayingChanged isPlaying=" + isPlaying);
        }
    }

    private class PlayerVideoListener implements VideoListener {

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d(TAG,"width:"+width+ "height:" +height);
            // Passes 1 as previousRatio; notifyOnVideoSizeChanged stores only the width and
            // height.
            notifyOnVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio, 1);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {

        }

        @Override
        public void onRenderedFirstFrame() {

        }
    }
}
