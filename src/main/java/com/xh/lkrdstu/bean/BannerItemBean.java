/*
 * Carries one banner image URL read from server data; it has no setter.
 */
package com.xh.lkrdstu.bean;

/**
 * 轮播图的一项（服务端数据）
 */
public class BannerItemBean {

    /**
     * 图片地址
     */
    private String contentUrl;

    public String getContentUrl() {
        return contentUrl;
    }
}
