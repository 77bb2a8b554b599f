// Stand-in for the maker's player SDK (com.xh.player, not served): only the members this app calls.
package com.xh.player.base;

/**
 * 跳转后开始/结束渲染回调。
 */
public interface IPlayerOnRenderingListener {
    void onStartRending();

    void onStopRending();
}
