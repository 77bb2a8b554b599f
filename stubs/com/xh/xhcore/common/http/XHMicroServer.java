// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
// The backend's address is the setting System.getProperty("xh.standin.url"); no fixed address.
package com.xh.xhcore.common.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 微服务地址：从后台取服务列表（服务 id -> 地址），缓存后按 id 给出地址。
 */
public class XHMicroServer {

    public static final String URL_PROPERTY = "xh.standin.url";

    private static final XHMicroServer INSTANCE = new XHMicroServer();

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 上次取到的服务列表，及取它时的后台地址 */
    private Map<String, String> services = new HashMap<>();
    private String servicesFrom;

    public static XHMicroServer getInstance() {
        return INSTANCE;
    }

    /**
     * GET <后台地址>/micro/services，缓存列表；回调在主线程。
     */
    public void getMicroServiceIPList(final XHRequestCallBack.HttpCallBack<String> callBack) {
        final String base = baseUrl();
        if (base.isEmpty()) {
            fail(callBack, -1, "未设置后台地址 " + URL_PROPERTY, null, null);
            return;
        }
        final String url = base + "/micro/services";
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callBack, -1, String.valueOf(e.getMessage()), "GET " + url, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    String json = body == null ? "" : body.string();
                    if (!response.isSuccessful()) {
                        String message = messageOf(json);
                        fail(callBack, response.code(), message != null ? message : "HTTP " + response.code() + " " + response.message(),
                                "GET " + url + " -> " + response.code(), message);
                        return;
                    }
                    Map<String, String> list = new HashMap<>();
                    for (Map.Entry<String, JsonElement> e : new Gson().fromJson(json, JsonObject.class).entrySet()) {
                        list.put(e.getKey(), e.getValue().getAsString());
                    }
                    synchronized (XHMicroServer.this) {
                        services = list;
                        servicesFrom = base;
                    }
                    mainHandler.post(() -> callBack.success(json));
                } catch (Exception e) {
                    fail(callBack, -1, "服务列表解析失败: " + e, "GET " + url, null);
                }
            }
        });
    }

    public String getActualIp(String appServiceId) {
        String base = baseUrl();
        synchronized (this) {
            // 只用当前后台地址取到的列表
            String url = base.equals(servicesFrom) ? services.get(appServiceId) : null;
            return url != null ? url : base;
        }
    }

    /** 这里每个服务只有一个地址，与班级无关 */
    public String getActualIp(String appServiceId, int classId) {
        return getActualIp(appServiceId);
    }

    private static String baseUrl() {
        return System.getProperty(URL_PROPERTY, "");
    }

    private static String messageOf(String json) {
        try {
            JsonElement message = new Gson().fromJson(json, JsonObject.class).get("message");
            return message == null || message.isJsonNull() ? null : message.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    private void fail(XHRequestCallBack.HttpCallBack<String> callBack, int code, String msg, String httpMsg, String businessMsg) {
        mainHandler.post(() -> {
            callBack.setFailInfo(httpMsg, businessMsg);
            callBack.failed(code, msg);
        });
    }
}
