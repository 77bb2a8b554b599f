/*
 * Sends HTTP requests through one shared OkHttpClient and reports to a BaseRequestCallBack. Each
 * public entry builds the address with fullUrl and the Request with newRequest; the asynchronous
 * entries hand it to send, which enqueues it, while baseHttpSyncRequest executes it on the calling
 * thread. Both paths end in handleResponse, which reads the body, chooses success or failure and
 * runs the callback through the Executor it is given: MAIN posts to the main looper, CALLER runs
 * inline. Local failures reach failedCallBack with code -1 and HTTP errors with the status code.
 */
package com.xh.common.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.xh.common.log.HLog;
import com.xh.networkclient.HttpRequest;
import com.xh.xhcore.common.http.XHMicroServer;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 基础网络请求（OkHttp）：地址 = 微服务地址 + url；GET 不带请求体（map 请求作为查询参数），
 * 其它方式以 JSON 发送请求体；headMap 作为请求头。2xx 响应体按回调的类型解析。异步请求的回调在主线程，
 * 同步请求的回调在调用线程、返回前完成。
 */
public class HttpBaseReq {
    private static final String TAG = "HttpBaseReq";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client for every request, so all calls share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();
    /** 异步请求：回调转到主线程 */
    private static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);
    /** 同步请求：回调在调用线程直接执行 */
    private static final Executor CALLER = Runnable::run;

    public static <E, T> void baseHttpRequest(String appServiceId, HttpRequest.RequestMethod requestMethod, int classId, String url, E body, Map<String, Object> headMap, BaseRequestCallBack<T> callBack) {
        baseHttpRequest(appServiceId, requestMethod, classId, url, body, headMap, callBack, null);
    }

    public static <E, T> void baseHttpRequest(String appServiceId, HttpRequest.RequestMethod requestMethod, int classId, String url, E body, Map<String, Object> headMap, BaseRequestCallBack<T> callBack, String tag) {
        try {
            // HttpUrl.get throws for an address without an http or https scheme; like any
            // exception while building, it reaches failedCallBack as code -1, posted to the main
            // thread.
            HttpUrl httpUrl = HttpUrl.get(fullUrl(appServiceId, url));
            send(newRequest(httpUrl, requestMethod, body, headMap, tag), callBack);
        } catch (Exception e) {
            postFailed(MAIN, callBack, -1, e.getMessage());
        }
    }

    /**
     * 同步请求：在调用线程发送并处理响应，返回时回调已执行
     */
    public static <E, T> void baseHttpSyncRequest(String appServiceId, HttpRequest.RequestMethod requestMethod, int classId, String url, E body, Map<String, Object> headMap, BaseRequestCallBack<T> callBack) {
        Request request;
        Response response;
        try {
            request = newRequest(HttpUrl.get(fullUrl(appServiceId, url)), requestMethod, body, headMap, null);
            HLog.d(TAG, "sync " + request.method() + " " + request.url());
            // execute blocks until a response or an IOException; a failure here reaches
            // failedCallBack with code -1 before this method returns.
            response = CLIENT.newCall(request).execute();
        } catch (Exception e) {
            postFailed(CALLER, callBack, -1, e.getMessage());
            return;
        }
        handleResponse(request, response, resultType(callBack), callBack, CALLER);
    }

    /**
     * requestMap：GET 时作为查询参数（isUseEncode 为 false 时值按原样拼接），其它方式作为 JSON 请求体
     */
    public static <T> int baseHttpMapRequest(String appServiceId, HttpRequest.RequestMethod requestMethod, int classId, String url, Map<String, Object> requestMap, boolean isUseEncode, Map<String, Object> headMap, BaseRequestCallBack<T> callBack, String tag) {
        try {
            HttpUrl httpUrl = HttpUrl.get(fullUrl(appServiceId, url));
            Object body = requestMap;
            // For GET each entry becomes a query parameter and the body is dropped, e.g. {page=2}
            // on /list gives /list?page=2; with isUseEncode false, %xx escapes already in a value
            // are kept rather than encoded again.
            if (requestMethod == HttpRequest.RequestMethod.GET && requestMap != null) {
                HttpUrl.Builder builder = httpUrl.newBuilder();
                for (Map.Entry<String, Object> entry : requestMap.entrySet()) {
                    String value = entry.getValue() == null ? null : String.valueOf(entry.getValue());
                    if (isUseEncode) {
                        builder.addQueryParameter(entry.getKey(), value);
                    } else {
                        builder.addEncodedQueryParameter(entry.getKey(), value);
                    }
                }
                httpUrl = builder.build();
                body = null;
            }
            send(newRequest(httpUrl, requestMethod, body, headMap, tag), callBack);
            // 0 means the request was handed to OkHttp and -1 that it could not be built; HTTP
            // errors still arrive only through the callback.
            return 0;
        } catch (Exception e) {
            postFailed(MAIN, callBack, -1, e.getMessage());
            return -1;
        }
    }

    private static String fullUrl(String appServiceId, String url) {
        // Absolute http and https addresses skip the service lookup; a null service id is looked
        // up as an empty string.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        String base = XHMicroServer.getInstance().getActualIp(appServiceId == null ? "" : appServiceId);
        String path = url == null ? "" : url;
        if (base.endsWith("/") && path.startsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path;
    }

    private static Request newRequest(HttpUrl httpUrl, HttpRequest.RequestMethod requestMethod, Object body, Map<String, Object> headMap, String tag) {
        Request.Builder builder = new Request.Builder().url(httpUrl);
        if (headMap != null) {
            for (Map.Entry<String, Object> entry : headMap.entrySet()) {
                if (entry.getValue() != null) {
                    // header() replaces any earlier value for the same name; entries with null
                    // values are skipped and others are sent as String.valueOf text.
                    builder.header(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        if (tag != null) {
            builder.tag(tag);
        }
        if (requestMethod == HttpRequest.RequestMethod.GET) {
            builder.get();
        } else {
            // Every non-GET method carries a JSON body, an empty one when body is null, and the
            // enum constant's name() is sent as the HTTP method.
            String json = body == null ? "" : GSON.toJson(body);
            builder.method(requestMethod.name(), RequestBody.create(json, JSON));
        }
        return builder.build();
    }

    private static <T> void send(Request request, BaseRequestCallBack<T> callBack) {
        HLog.d(TAG, request.method() + " " + request.url());
        final Type type = resultType(callBack);
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors and cancelled calls arrive here and become code -1.
                HLog.e(TAG, request.url() + " failed: " + e);
                postFailed(MAIN, callBack, -1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // onResponse runs on an OkHttp dispatcher thread; the body is read and parsed
                // there and only the callback is posted through MAIN.
                handleResponse(request, response, type, callBack, MAIN);
            }
        });
    }

    /**
     * 读出响应体：2xx 按 type 解析后交给 successCallBack，否则 failedCallBack；回调经 answer 执行
     */
    private static <T> void handleResponse(Request request, Response response, Type type, BaseRequestCallBack<T> callBack, Executor answer) {
        String text;
        // try-with-resources closes the body, releasing the connection; a missing body counts as
        // empty text.
        try (ResponseBody responseBody = response.body()) {
            text = responseBody == null ? "" : responseBody.string();
        } catch (IOException e) {
            postFailed(answer, callBack, -1, e.getMessage());
            return;
        }
        if (!response.isSuccessful()) {
            // The message prefers the JSON message field, then the status reason phrase, then HTTP
            // plus the code, e.g. a 404 with an empty reason and a non-JSON body gives "HTTP 404";
            // the callback gets the HTTP status, not -1.
            String message = messageOf(text);
            if (message == null) {
                message = response.message().isEmpty() ? "HTTP " + response.code() : response.message();
            }
            postFailed(answer, callBack, response.code(), message);
            return;
        }
        final T result;
        try {
            // A body Gson cannot map to the type ends as code -1 with the parser's message.
            result = parse(text, type);
        } catch (Exception e) {
            HLog.e(TAG, request.url() + " parse failed: " + e);
            postFailed(answer, callBack, -1, e.getMessage());
            return;
        }
        if (callBack != null) {
            answer.execute(() -> callBack.successCallBack(result));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String text, Type type) {
        // An empty body yields null for every type, String included; String returns the raw text,
        // and other types go to Gson, where Object.class gives maps, lists or primitives.
        if (text.isEmpty()) {
            return null;
        }
        if (type == String.class) {
            return (T) text;
        }
        return GSON.fromJson(text, type);
    }

    /**
     * 响应体中的 message 字段，没有时为 null
     */
    private static String messageOf(String text) {
        try {
            // A body that is not a JSON object, or a message that is itself a JSON object, makes
            // Gson throw and yields null.
            JsonElement message = GSON.fromJson(text, JsonObject.class).get("message");
            return message == null || message.isJsonNull() ? null : message.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 回调的结果类型：从具体回调类向上找到 BaseRequestCallBack 的类型参数
     */
    private static Type resultType(BaseRequestCallBack<?> callBack) {
        Class<?> clazz = callBack == null ? null : callBack.getClass();
        // Walks up from the concrete class to the one extending BaseRequestCallBack directly; e.g.
        // new BaseRequestCallBack<List<User>>() {} yields List<User>, so Gson builds a typed list.
        while (clazz != null && clazz != BaseRequestCallBack.class) {
            Type superType = clazz.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == BaseRequestCallBack.class) {
                Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
                // A type variable or wildcard, as in class Cb<T> extends BaseRequestCallBack<T>,
                // carries no concrete type and falls back to Object.
                return arg instanceof TypeVariable || arg instanceof WildcardType ? Object.class : arg;
            }
            clazz = clazz.getSuperclass();
        }
        return Object.class;
    }

    private static <T> void postFailed(Executor answer, BaseRequestCallBack<T> callBack, int code, String msg) {
        if (callBack != null) {
            answer.execute(() -> callBack.failedCallBack(code, msg));
        }
    }
}
