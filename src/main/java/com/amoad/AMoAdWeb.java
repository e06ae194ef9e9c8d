/*
 * Prepares web ads and routes their links through one lazily created instance. prepareAd passes a
 * task to Threads.start that obtains advertising ID data, keeps it in mIdfa and writes it as
 * cookies for each configured domain. shouldOverrideUrlLoading sends info, click and market URLs
 * to an outside browser and returns true for them, leaving every other URL to the WebView.
 */
package com.amoad;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.amoad.common.Threads;

import java.text.MessageFormat;

/**
 * web広告のユーティリティ
 */
public final class AMoAdWeb {

    private static AMoAdWeb sInstance;

    private AMoAdIdfa mIdfa;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    private static synchronized AMoAdWeb getInstance() {
        if (sInstance == null) {
            sInstance = new AMoAdWeb();
        }
        return sInstance;
    }

    private AMoAdWeb() {
    }

    /**
     * Web広告の事前準備
     * WebViewに広告を読み込ませる前 (htmlロードやpostデータ設定時) にコール
     *
     * @param context コンテキスト
     */
    private void innerPrepareAd(final Context context) {
        Threads.start(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdInfoUtils.Data idfa = AdvertisingIdInfoUtils.getAdvertisingIdInfoOrUuidInfo(context);
                // mIdfa must be set before syncCookie runs, since syncCookie reads its uid and
                // type.
                mIdfa = new AMoAdIdfa(idfa.getType(), idfa.getUid(), idfa.isOptout());
                syncCookie(context);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void syncCookie(final Context context) {
        // createInstance must come before the CookieSyncManager.getInstance call below, whose sync
        // then flushes the cookies written in the loop.
        CookieSyncManager.createInstance(context);
        final CookieManager cookieManager = CookieManager.getInstance();

        for (String domain : AMoAdBuildConfig.COOKIE_DOMAINS) {
            // set uid
            final String uid = String.format("uid=%s", AMoAdUtils.encode(mIdfa.getUid(), "UTF-8"));
            cookieManager.setCookie(domain, uid);
            // set id_type
            final String idType = String.format("id_type=%s", mIdfa.getType());
            cookieManager.setCookie(domain, idType);
            // set 'w'
            cookieManager.setCookie(domain, "w=1");
        }

        CookieSyncManager.getInstance().sync();
    }

    /**
     * WebViewClientの shouldOverrideUrlLoading() 内でコールして下さい
     * WebViewのロードではなく、外部のwebブラウザを立ち上げさせる際に true が返ります
     *
     * @param webView webView
     * @param url     url
     * @return 外部のwebブラウザが立ち上がる場合にtrue
     */
    private boolean innerShouldOverrideUrlLoading(WebView webView, String url) {
        boolean overridden = false;
        Uri uri = Uri.parse(url);
        // Only these three kinds of URL go to the browser; for any other URL, false lets the
        // WebView load it itself.
        if (isInfoUri(uri) || isClickUri(uri) || isMarketUri(uri)) {
            // 広告のURLの場合
            AMoAdLogger.getInstance().i(MessageFormat.format("広告URLです。(url={0})", url));
            AMoAdUtils.openUrlwithBrowser(webView.getContext(), url);
            overridden = true;
        }
        return overridden;
    }

    /**
     * Web広告の事前準備
     * WebViewに広告を読み込ませる前 (htmlロードやpostデータ設定時) にコール
     *
     * @param context コンテキスト
     */
    public static void prepareAd(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        getInstance().innerPrepareAd(context);
    }

    /**
     * WebViewClientの shouldOverrideUrlLoading() 内でコールして下さい
     * WebViewのロードではなく、外部のwebブラウザを立ち上げさせる際に true が返ります
     *
     * @param webView webView
     * @param url     url
     * @return 外部のwebブラウザが立ち上がる場合にtrue
     */
    public static boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (webView == null || url == null) {
            // Null input is reported as not handled rather than rejected.
            return false;
        }
        return getInstance().innerShouldOverrideUrlLoading(webView, url);
    }

    private static boolean isClickUri(Uri uri) {
        boolean ret = false;
        String host = uri.getHost();
        for (String domain : AMoAdBuildConfig.CLICK_DOMAINS) {
            // Exact host match, so a subdomain of a listed domain, or a URI with no host, does not
            // count as a click URL.
            if (domain.equals(host)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private static boolean isMarketUri(Uri uri) {
        return "market".equals(uri.getScheme());
    }

    private static boolean isInfoUri(Uri uri) {
        // Case-sensitive prefix test on the whole URI string, scheme included.
        return uri.toString().startsWith("http://d.adnet.example/guideline");
    }
}
