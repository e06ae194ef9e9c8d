/*
 * Settings arrive through getAdInfo or forceUpdate, which start at most one download thread at a
 * time. download fetches /getinfo with the app key and ad type, parses the JSON into an AdInfo,
 * stores it with its time and calls the listener on that thread. getAdInfo returns whatever is
 * held without waiting, so the first call gives null and later calls see the new settings. destroy
 * stops new downloads and silences the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * Downloads a placement's settings from the ad server, keeps the latest in memory, and tells its
 * listener about each download.
 */
class GetInfo {
    /**
     * Which expiry decides that the kept settings are old: the server's, or the SDK's own.
     */
    enum CacheExpirationSettings {
        SERVER_SETTINGS,
        SDK_SETTINGS
    }

    interface GetInfoListener {
        void updateSuccess(AdInfo adInfo);

        void updateFail(int code, String error, Exception e);
    }

    private static final long SDK_CACHE_EXPIRATION_MILLIS = 10 * 60 * 1000L;
    private static final int TIMEOUT_MILLIS = 10 * 1000;

    private final String appKey;
    private final String userAgent;
    private final int adType;
    private GetInfoListener listener;
    private volatile AdInfo adInfo;
    private volatile long updatedAt;
    /**
     * These fields are volatile because the download thread writes them while other threads read
     * them.
     */
    private volatile boolean canceled = false;
    /**
     * Guarded by this object's lock, so two callers cannot both start a download.
     */
    private boolean updating = false;

    GetInfo(String appKey, String userAgent, int adType) {
        this.appKey = appKey;
        this.userAgent = userAgent;
        this.adType = adType;
    }

    void setGetInfoListener(GetInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the kept settings, and starts a download when there are none yet or they are older
     * than the chosen expiry.
     */
    AdInfo getAdInfo(CacheExpirationSettings settings) {
        AdInfo current = adInfo;
        // The server's cache_expiration applies only to SERVER_SETTINGS when settings are held;
        // otherwise the limit is 10 minutes. Example: cache_expiration 300 gives 300000 ms, so
        // settings fetched 6 minutes ago start a refresh.
        long expiration = settings == CacheExpirationSettings.SDK_SETTINGS || current == null
                ? SDK_CACHE_EXPIRATION_MILLIS : current.cacheExpirationSec * 1000L;
        if (current == null || System.currentTimeMillis() - updatedAt >= expiration) {
            forceUpdate();
        }
        // The old settings are returned even when a refresh starts, so callers never block; they
        // see the new settings on a later call or through the listener.
        return current;
    }

    /**
     * Starts a download now, unless one is already running.
     */
    void forceUpdate() {
        synchronized (this) {
            if (updating || canceled) {
                return;
            }
            updating = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    AdInfo getCachedAdInfo() {
        return adInfo;
    }

    AdInfo getLatestAdInfo() {
        return adInfo;
    }

    boolean isGetInfoCanceled() {
        return canceled;
    }

    void destroy() {
        canceled = true;
        listener = null;
    }

    private void download() {
        int code = 0;
        String error;
        Exception exception = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(AdrurikunBuildConfig.API_BASE_URL + "/getinfo?app_id="
                    + ApiAccessUtil.encode(appKey) + "&ad_type=" + adType);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            con.setRequestProperty("User-Agent", userAgent);
            code = con.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // A parse error here is caught below and reported as a failure carrying code 200
                // and the JSONException; the held settings stay unchanged.
                AdInfo info = parse(readAll(con.getInputStream()));
                adInfo = info;
                updatedAt = System.currentTimeMillis();
                // updating is cleared before the listener runs, so a listener that calls
                // forceUpdate can start the next download.
                finishUpdate();
                GetInfoListener l = listener;
                // A destroy() during the download stops the report, though the new settings are
                // still kept.
                if (l != null && !canceled) {
                    l.updateSuccess(info);
                }
                return;
            }
            // Any code other than 200 is a failure with "HTTP " plus the code as its message and
            // no exception.
            error = "HTTP " + code;
        } catch (IOException | JSONException e) {
            error = e.toString();
            exception = e;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        finishUpdate();
        GetInfoListener l = listener;
        if (l != null && !canceled) {
            l.updateFail(code, error, exception);
        }
    }

    private synchronized void finishUpdate() {
        updating = false;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks and decodes the whole body as UTF-8 only at the end, so a
            // multibyte character split across chunks stays intact; the stream is closed even when
            // a read fails.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static AdInfo parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        AdInfo info = new AdInfo();
        // Each optInt passes the field's current value as its fallback, so a missing top-level key
        // keeps the AdInfo default.
        info.loadMode = root.optInt("load_mode", info.loadMode);
        info.customMaxKeyLength = root.optInt("custom_max_key_length", info.customMaxKeyLength);
        info.customMaxValueLength = root.optInt("custom_max_value_length", info.customMaxValueLength);
        info.customMaxKeyNum = root.optInt("custom_max_key_num", info.customMaxKeyNum);
        info.cacheExpirationSec = root.optLong("cache_expiration", info.cacheExpirationSec);

        JSONArray events = root.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            // An event without a type or interval, or with a non-number interval, throws and fails
            // the whole parse.
            JSONObject event = events.getJSONObject(i);
            info.adInfoEventMap.put(event.getString("type"), new AdInfoEvent(event.getInt("interval")));
        }

        JSONArray networks = root.optJSONArray("ad_networks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject network = networks.getJSONObject(i);
            AdInfoDetail detail = new AdInfoDetail();
            // adnetwork_key is required, user_ad_id defaults to empty and test_mode to "0"; weight
            // maps each country key to an integer.
            detail.adnetworkKey = network.getString("adnetwork_key");
            detail.userAdId = network.optString("user_ad_id", "");
            detail.testMode = network.optString("test_mode", "0");
            JSONObject weight = network.optJSONObject("weight");
            if (weight != null) {
                for (Iterator<String> keys = weight.keys(); keys.hasNext(); ) {
                    String country = keys.next();
                    detail.weight.put(country, weight.getInt(country));
                }
            }
            JSONObject param = network.optJSONObject("param");
            if (param != null) {
                for (Iterator<String> keys = param.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    detail.param.put(key, param.getString(key));
                }
            }
            info.adInfoDetailArray.add(detail);
        }
        return info;
    }
}
