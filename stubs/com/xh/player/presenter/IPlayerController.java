// Stand-in for the maker's player SDK (com.xh.player, not served): only the members this app calls.
package com.xh.player.presenter;

import com.alexvasilkov.gestures.GestureController;
import com.xh.player.audio.PlayerManagerFactory;
import com.xh.player.base.IPlayStatusChangeListener;
import com.xh.player.base.IPlayerOnRenderingListener;
import com.xh.player.base.IPlayerPrepareListener;
import com.xh.player.base.IPlayerProgressChangeListener;

import java.util.Map;

/**
 * 播放器控制接口（ExoPlayerController 实现）。
 */
public interface IPlayerController {

    void initCourse(String content);

    void initCourse(String content, String selectPPTOrScreen);

    void startPlayer();

    void startPlayer(int turnPage);

    void pausePlayer();

    void pausePlayer(int turnPage);

    boolean isInRendering();

    void resumePlayer();

    void setPlayStatusChangeListener(IPlayStatusChangeListener playStatusChangeListener);

    void setPptAllWaysFullScreen(boolean allWaysFullScreen);

    void setScrollEnable(boolean scrollEnable);

    void setHidePenMark(boolean hidePenMark);

    void setSpeed(float speed);

    int getDuration();

    int getCurrentStatus();

    void setPlayerPrepareCallBack(IPlayerPrepareListener listener);

    void setPlayerProgressChangeCallBack(IPlayerProgressChangeListener listener);

    void setPlayerOnRenderingListener(IPlayerOnRenderingListener listener);

    void setPlayerType(PlayerManagerFactory.Type type);

    void setEnableZoom(boolean enable);

    void setOnGestureListener(GestureController.OnGestureListener listener);

    int[] getCourseWidthHeight();

    void setVolume(float volume);

    String getAudioAmplitudeFile();

    void setVideoUrlPathMap(Map<String, String> videoUrlPathMap);
}
