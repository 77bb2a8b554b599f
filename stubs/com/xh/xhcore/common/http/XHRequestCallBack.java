// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.http;

/**
 * 网络请求回调。
 */
public final class XHRequestCallBack {

    private XHRequestCallBack() {
    }

    /**
     * 请求结果回调；失败时先记下请求信息和业务错误信息，再调用 failed。
     */
    public abstract static class HttpCallBack<T> {

        private String httpMsg;
        private String businessErrorMsg;

        public void success(T t) {
        }

        public void failed(int code, String msg) {
        }

        /** 失败请求的描述（方法、地址、状态码） */
        public String getHttpMsg() {
            return httpMsg;
        }

        /** 服务端返回的业务错误信息（响应体的 message），没有则为 null */
        public String getBusinessErrorMsg() {
            return businessErrorMsg;
        }

        void setFailInfo(String httpMsg, String businessErrorMsg) {
            this.httpMsg = httpMsg;
            this.businessErrorMsg = businessErrorMsg;
        }
    }
}
