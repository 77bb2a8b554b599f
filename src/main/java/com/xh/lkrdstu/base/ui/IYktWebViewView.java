package com.xh.lkrdstu.base.ui;

/**
 * 网页界面
 */
public interface IYktWebViewView {

    /**
     * 当前加载的网页地址
     */
    String getWebViewUrl();
}
