// Stand-in for the maker's player SDK (com.xh.player, not served): only the members this app calls.
package com.xh.player.base;

/**
 * 播放器准备完成回调。
 */
public interface IPlayerPrepareListener {
    void onPrepareComplete();
}
