/*
 * Builds each tracking request from the app key, the network's user ad id and the app's custom
 * parameters. It sends the request as a GET below AdrurikunBuildConfig.API_BASE_URL with a
 * 10-second connect and read timeout. The only result is whether the server answered 200: network
 * errors are logged and return false, never an exception.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Tracking calls to the ad server: impressions, finished plays and clicks. Each call blocks, so
 * callers run it off the UI thread.
 */
class ApiAccessUtil {
    private static final int TIMEOUT_MILLIS = 10 * 1000;

    static boolean recImpression(String appKey, String userAdId, String userAgent, String option,
                                 Map<String, String> customParams) {
        String query = query(appKey, userAdId, customParams);
        // The option parameter is added only when it is non-null and non-empty, so an empty option
        // adds no "&option=".
        if (option != null && option.length() > 0) {
            query += "&option=" + encode(option);
        }
        return get("/rec/impression?" + query, userAgent);
    }

    static boolean recFinished(String appKey, String userAdId, String userAgent, Map<String, String> customParams) {
        return get("/rec/finished?" + query(appKey, userAdId, customParams), userAgent);
    }

    static boolean recClick(String appKey, String userAdId, String userAgent, Map<String, String> customParams) {
        return get("/rec/click?" + query(appKey, userAdId, customParams), userAgent);
    }

    private static String query(String appKey, String userAdId, Map<String, String> customParams) {
        StringBuilder sb = new StringBuilder();
        // Example: app key "k", user ad id "u" and custom params {lv=3} give
        // "app_id=k&user_ad_id=u&custom_lv=3"; every key and value is URL-encoded.
        sb.append("app_id=").append(encode(appKey)).append("&user_ad_id=").append(encode(userAdId));
        if (customParams != null) {
            for (Map.Entry<String, String> param : customParams.entrySet()) {
                sb.append("&custom_").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        return sb.toString();
    }

    static String encode(String value) {
        try {
            // A null value becomes an empty parameter, such as "app_id=". Every Java platform
            // supports UTF-8, so the wrapped exception is not expected.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GETs a path below the API base URL; true when the server answers 200.
     */
    static boolean get(String pathAndQuery, String userAgent) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(AdrurikunBuildConfig.API_BASE_URL + pathAndQuery).openConnection();
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            if (userAgent != null) {
                con.setRequestProperty("User-Agent", userAgent);
            }
            int code = con.getResponseCode();
            // For codes from 400 up the body comes on the error stream, which may be null. The
            // body is closed unread, since only the code is used; other 2xx and 3xx codes still
            // return false.
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            if (in != null) {
                in.close();
            }
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            LogUtil.debug_w("adfurikun", "request failed: " + pathAndQuery + " " + e);
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
