// Stand-in for the maker's player SDK (com.xh.player, not served): only the members this app calls.
package com.xh.player.base;

/**
 * 播放进度（毫秒）与播放结束回调。
 */
public interface IPlayerProgressChangeListener {
    void onProgressChange(int currentProgress);

    void onPlayComplete();
}
