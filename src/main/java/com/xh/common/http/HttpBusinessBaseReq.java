/*
 * Guards and sends signed-in business HTTP requests. Each public request method first runs
 * interceptNullParamUrl on the URL. When a path segment or query value is the literal text null,
 * it reports error -2 to the callback and stops. Otherwise it builds the common headers with
 * getHeadMap and hands off to HttpBaseReq with a chosen app service id and class id. The variants
 * differ in which ids they pass, whether they add a tag, and whether they use the sync or the
 * map-based sender.
 */
package com.xh.common.http;

import android.text.TextUtils;

import com.xh.common.constants.CommonConstant;
import com.xh.common.log.HLog;
import com.xh.common.util.Utils;
import com.xh.networkclient.HttpRequest;
import com.xh.xhcore.common.util.XHAppUtil;
import com.xh.xhcore.common.util.XHSPUtil;
import com.xh.ztkt.BuildConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 处理用户信息相关公共参数（已登录场景）
 */
public class HttpBusinessBaseReq {
    /**
     * Matches a path segment that is exactly null, e.g. "/user/null/info" or a URL ending in
     * "/null", but not "/nullable", because null must be followed by a slash or the end.
     */
    private static final Pattern NULL_PATH_PATTERN =
            Pattern.compile("/null(?:/|$)");
    /**
     * Matches a query parameter whose whole value is null, e.g. "?id=null&page=1" or a trailing
     * "&id=null"; "?id=nullx" does not match.
     */
    private static final Pattern NULL_QUERY_PATTERN =
            Pattern.compile("[?&][^=]+=null(?:&|$)");

    /**
     * Returns true when the request must not be sent. The path check runs first, so a URL with
     * both kinds of null gets the login message. An empty or null URL passes unchecked. With a
     * null callback the request is still blocked, and only the log records it.
     */
    private static <T> boolean interceptNullParamUrl(String url, BaseRequestCallBack<T> callBack) {
        if (!TextUtils.isEmpty(url)) {
            if (NULL_PATH_PATTERN.matcher(url).find()) {
                HLog.e("HttpBusinessBaseReq", "intercept request with null in path, url=" + url);
                if (callBack != null) {
                    callBack.failedCallBack(-2, "用户信息为空，请重新登录");
                }
                return true;
            }
            if (NULL_QUERY_PATTERN.matcher(url).find()) {
                HLog.e("HttpBusinessBaseReq", "intercept request with null in query, url=" + url);
                if (callBack != null) {
                    callBack.failedCallBack(-2, "参数异常，请检查参数");
                }
                return true;
            }
        }
        return false;
    }

    public static Map<String, Object> getHeadMap() {
        Map<String, Object> headMap = new HashMap<>();
        // Falls back to 0 when no organization id has been stored.
        Integer organizationId = XHSPUtil.get("organizationId", 0);
        HLog.d("HttpBusinessBaseReq", "机构id： organizationId： "+organizationId);
        headMap.put("organizationId", organizationId);
        headMap.put("PackageName", getSafePackageName());
        headMap.put("VersionCode", getSafeVersionCode());
        headMap.put("VersionName", getSafeVersionName());
        return headMap;
    }

    /**
     * Returns the literal string "null" when the context yields no package name, so the header
     * always has a value.
     */
    private static String getSafePackageName() {
        String packageName = Utils.getContext().getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return "null";
        }
        return packageName;
    }

    /**
     * Prefers the runtime version code and falls back to the build-time constant.
     */
    private static String getSafeVersionCode() {
        String versionCode = Utils.getAppVersionCode();
        if (TextUtils.isEmpty(versionCode)) {
            return BuildConfig.version_code.toString();
        }
        return versionCode;
    }

    /**
     * When no version name is available, a fixed version literal is sent instead.
     */
    private static String getSafeVersionName() {
        String versionName = XHAppUtil.getVersionName();
        if (TextUtils.isEmpty(versionName)) {
            return "v3.10.0.20260805";
        }
        return versionName;
    }

    /**
     * 业务请求，固定使用 SA102001 微服务
     */
    public static <E,T> void baseHttpBusinessRequestOnly(String appServiceId, HttpRequest.RequestMethod requestMethod, String url, E body, BaseRequestCallBack<T> callBack){
        if (interceptNullParamUrl(url, callBack)) {
            return;
        }
        // Sends with the fixed service id SA102001 and class id 0 rather than
        // CommonConstant.CLASS_ID.
        HttpBaseReq.baseHttpRequest("SA102001", requestMethod,0,url,body,getHeadMap(),callBack);
    }

    /**
     * 业务请求，指定app_serviceId请求
     */
    public static <E,T> void baseHttpBusinessRequest(HttpRequest.RequestMethod requestMethod, String url, E body, BaseRequestCallBack<T> callBack, String customAppServiceId) {
        if (interceptNullParamUrl(url, callBack)) {
            return;
        }
        // This is the one overload that forwards a caller-chosen service id together with
        // CommonConstant.CLASS_ID.
        HttpBaseReq.baseHttpRequest(customAppServiceId,requestMethod,CommonConstant.CLASS_ID,url,body,getHeadMap(),callBack);
    }

    /**
     * 业务请求
     */
    public static <E,T> void baseHttpBusinessRequest(String appServiceId, HttpRequest.RequestMethod requestMethod, String url, E body, BaseRequestCallBack<T> callBack){
        if (interceptNullParamUrl(url, callBack)) {
            return;
        }
        HttpBaseReq.baseHttpRequest(CommonConstant.APP_SERVICE_ID, requestMethod,CommonConstant.CLASS_ID,url,body,getHeadMap(),callBack);
    }

    /**
     * 业务请求，附带 tag 参数
     */
    public static <E,T> void baseHttpBusinessRequest(String appServiceId, HttpRequest.RequestMethod requestMethod, String url, E body, BaseRequestCallBack<T> callBack, String tag){
        if (interceptNullParamUrl(url, callBack)) {
            return;
        }
        // Same ids as the plain overload, with tag forwarded to HttpBaseReq as an extra argument.
        HttpBaseReq.baseHttpRequest(CommonConstant.APP_SERVICE_ID, requestMethod, CommonConstant.CLASS_ID, url, body, getHeadMap(), callBack, tag);
    }

    /**
     * 同步业务请求：在调用线程发送，返回时回调已执行
     */
    public static <E,T> void baseHttpBusinessSyncRequest(String appServiceId, HttpRequest.RequestMethod requestMethod, String url, E body, BaseRequestCallBack<T> callBack){
        // A blocked URL also gets its failure callback before this method returns, in line with
        // the synchronous contract.
        if (interceptNullParamUrl(url, callBack)) {
            return;
        }
        HttpBaseReq.baseHttpSyncRequest(CommonConstant.APP_SERVICE_ID, requestMethod, CommonConstant.CLASS_ID, url, body, getHeadMap(), callBack);
    }

    /**
     * 切换校模式下的请求，使用传入的 classId
     */
    public static <E,T> void baseHttpBusinessRequestSchoolMode(String appServiceId, HttpRequest.RequestMethod requestMethod, String url, E body, BaseRequestCallBack<T> callBack, int classId){
        if (interceptNullParamUrl(url, callBack)) {
            return;
        }
        // Passes the caller's service id and class id unchanged instead of the shared constants.
        HttpBaseReq.baseHttpRequest(appServiceId, requestMethod, classId, url, body, getHeadMap(), callBack);
    }

    /**
     * 业务请求
     */
    public static <T> int baseHttpMapRequest(String appServiceId, HttpRequest.RequestMethod requestMethod, String url, Map<String, Object> requestMap, boolean isUseEncode, BaseRequestCallBack<T> callBack){
        if (interceptNullParamUrl(url, callBack)) {
            // -1 signals a blocked request; otherwise the return value comes from
            // HttpBaseReq.baseHttpMapRequest.
            return -1;
        }
        return HttpBaseReq.baseHttpMapRequest(CommonConstant.APP_SERVICE_ID, requestMethod, CommonConstant.CLASS_ID, url, requestMap, isUseEncode, getHeadMap(), callBack, null);
    }

    public static <T> int baseHttpMapRequestOutSchoolMode(String appServiceId, HttpRequest.RequestMethod requestMethod, String url, Map<String, Object> requestMap, boolean isUseEncode, BaseRequestCallBack<T> callBack){
        if (interceptNullParamUrl(url, callBack)) {
            return -1;
        }
        // Sends class id -1 together with the caller's service id.
        return HttpBaseReq.baseHttpMapRequest(appServiceId, requestMethod, -1, url, requestMap, isUseEncode, getHeadMap(), callBack, null);
    }
}
