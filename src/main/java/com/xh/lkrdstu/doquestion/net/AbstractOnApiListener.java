/*
 * Adapts the HTTP callback to two abstract hooks: success hands the response straight to
 * onSuccess, while failed packs the error code, message, HTTP message and business error text into
 * one RequestFailBean and passes it to onError.
 */
package com.xh.lkrdstu.doquestion.net;

import com.xh.lkrdstu.doquestion.bean.RequestFailBean;
import com.xh.xhcore.common.http.XHRequestCallBack;

public abstract class AbstractOnApiListener<T> extends XHRequestCallBack.HttpCallBack<T> {

    @Override
    public void success(T response) {
        onSuccess(response);
    }

    @Override
    public void failed(int errorCode, String info) {
        RequestFailBean requestFailBean = new RequestFailBean();
        requestFailBean.setErrorCode(errorCode);
        requestFailBean.setTipInfo(info);
        requestFailBean.setUploadInfo(getHttpMsg());
        requestFailBean.setBusinessErrorMsg(getBusinessErrorMsg());
        onError(requestFailBean);
    }

    /**
     * 返回的数据
     */
    public abstract void onSuccess(T response);

    /**
     * 异常处理
     */
    public abstract void onError(RequestFailBean requestFailBean);
}
