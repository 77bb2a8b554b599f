/*
 * A mutable holder for the details of one failed request, which callers set and read one field at
 * a time.
 */
package com.xh.lkrdstu.doquestion.bean;

/**
 * 请求失败的信息
 */
public class RequestFailBean {

    /**
     * Has no fixed meaning in this class. It defaults to 0, so an unset code cannot be told apart
     * from a code of 0, and the string fields stay null until they are set.
     */
    private int errorCode;

    /**
     * 失败提示
     */
    private String tipInfo;

    /**
     * 请求信息（方法、地址、状态码）
     */
    private String uploadInfo;

    /**
     * 服务端返回的业务错误信息
     */
    private String businessErrorMsg;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getTipInfo() {
        return tipInfo;
    }

    public void setTipInfo(String tipInfo) {
        this.tipInfo = tipInfo;
    }

    public String getUploadInfo() {
        return uploadInfo;
    }

    public void setUploadInfo(String uploadInfo) {
        this.uploadInfo = uploadInfo;
    }

    public String getBusinessErrorMsg() {
        return businessErrorMsg;
    }

    public void setBusinessErrorMsg(String businessErrorMsg) {
        this.businessErrorMsg = businessErrorMsg;
    }
}
