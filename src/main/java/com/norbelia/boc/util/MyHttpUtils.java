/*
 * Routes the app's HTTP calls through one shared async client: it turns relative paths into
 * absolute URLs and logs each request before handing it to the client. Headers added or a timeout
 * set here stay on that client and apply to every later request until changed, so the order of
 * header and request calls matters. Responses arrive only through the handler passed in, and none
 * of the methods return a result.
 */
package com.norbelia.boc.util;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norbelia.boc.app.CfgMgr;

import java.util.Map;

@SuppressWarnings("deprecation")
public class MyHttpUtils {

    private MyHttpUtils() {
        // prevent instantiation
        throw new AssertionError();
    }

    /**
     * A single client serves all requests, so headers, timeout and cancellation are shared across
     * every caller.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();
    private static String TAG = MyHttpUtils.class.getSimpleName();

    /**
     * Relative paths meant to be passed as relUrl, which CfgMgr.getAbsoluteUrl resolves to an
     * absolute URL.
     */
    public static String SERVER_PATH_CONFIG = "/api/config/";
    public static String SERVER_PATH_UPGRADE = "/api/upgrade/";

    public static String SERVER_PATH_VERI_CODE = "/api/user/veriCode";
    public static String SERVER_PATH_REGISTER = "/api/user/register";
    public static String SERVER_PATH_LOGIN = "/api/user/login";
    public static String SERVER_PATH_PROFILE = "/api/user/profile";
    public static String SERVER_PATH_GRANTS = "/api/user/grants";
    public static String SERVER_PATH_NOTIFY = "/api/notification/notify";

    public static void get(Context context, String relUrl, String token,
                           RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String url = CfgMgr.getAbsoluteUrl(relUrl);
        String paramsStr = "";
        if(params != null)
        {
            // The query string is built only for the log line, and the params themselves go to the
            // client separately. With params a=1 the log shows the absolute URL followed by ?a=1;
            // with empty params nothing is appended.
            paramsStr = TextUtils.isEmpty(params.toString()) ? "" : "?" + params;
        }
        L.i(TAG, "GET [" + url + paramsStr + "]");
        httpClient.get(context, url, params, responseHandler);
    }

    public static void post(Context context, String relUrl, String token,
                            RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String url = CfgMgr.getAbsoluteUrl(relUrl);
        // 请求体可能含密码、验证码，只记录URL
        L.i(TAG, "POST [" + url + "]");
        // The timeout is set on the shared client, so after the first post it also governs later
        // get, put and delete calls.
        httpClient.setResponseTimeout(CfgMgr.UPLOAD_TIMEOUT);
        httpClient.post(context, url, params, responseHandler);
    }

    public static void put(Context context, String relUrl, String token,
                           RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String url = CfgMgr.getAbsoluteUrl(relUrl);
        // 请求体可能含密码、验证码，只记录URL
        L.i(TAG, "PUT [" + url + "]");
        httpClient.put(context, url, params, responseHandler);
    }

    public static void delete(Context context, String relUrl, String token,
                              RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String url = CfgMgr.getAbsoluteUrl(relUrl);
        String paramsStr = "";
        if(params != null)
        {
            paramsStr = TextUtils.isEmpty(params.toString()) ? "" : "?" + params;
        }
        L.i(TAG, "DELETE [" + url + paramsStr + "]");
        // The null argument means no per-request headers are sent, only those already added to the
        // shared client.
        httpClient.delete(context, url, null, params, responseHandler);
    }

    public static void cancel(Context context) {
        // Cancels only requests started with this context, and interrupts those already running.
        httpClient.cancelRequests(context, true);
    }
    public static void cancelAll() {
        httpClient.cancelAllRequests(true);
    }
    public static void addHeader(String header, String value) {
        httpClient.addHeader(header, value);
    }
    public static void addHeaders(Map<String, String> headers) {
        if(headers != null && !headers.isEmpty())
        {
            for(Map.Entry<String, String> h : headers.entrySet())
            {
                // An entry with an empty or null key or value is skipped on its own rather than
                // failing the whole batch.
                if(TextUtils.isEmpty(h.getKey()) || TextUtils.isEmpty(h.getValue()))
                {
                    continue;
                }
                httpClient.addHeader(h.getKey(), h.getValue());
            }
        }
    }
    public static void removeHeader(String header) {
        httpClient.removeHeader(header);
    }
    public static void removeHeaders(Map<String, String> headers) {
        if(headers!= null && !headers.isEmpty())
        {
            // Only the keys are used, so each header is removed whatever its current value.
            for(String h : headers.keySet())
            {
                httpClient.removeHeader(h);
            }
        }
    }
}
