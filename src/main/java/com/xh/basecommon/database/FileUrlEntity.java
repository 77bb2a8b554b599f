/*
 * Mutable pair of two strings, url and localPath, set by the constructor and replaceable through
 * the setters; neither value is checked for null or format.
 */
package com.xh.basecommon.database;

/**
 * 文件 url 与本地路径的对应关系（url 为主键）
 */
public class FileUrlEntity {

    private String url;
    private String localPath;

    public FileUrlEntity(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
